/*
 * Tests matching between want and have listings, and the /poketrade flow of listing, confirming
 * and dismissing matches. matched() gives Alice a Charizard want and Bob a Charizard listing that
 * seeks Eevee, then returns the id printed in the confirm button. Other tests build on that setup:
 * they complete a trade with a "trade" line, which swaps the given party slots, or make a player
 * leave and rejoin to check the waiting-match notice.
 */
package com.bravetix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 10-14 and 24: matching, confirming, dismissing and completed trades. */
class MatchJobsTest : HostTest() {
    /** Alice wants a Charizard, Bob offers his for an Eevee; returns the match id. */
    private fun matched(): String {
        // Alice holds an Eevee, so the later trade line swaps it for Bob's Charizard.
        type("join Alice", "join Bob", "give Alice eevee", "give Bob charizard", "as Alice /pokewant zard", "as Bob /pokehave 1 eevee")
        return lastMatchId()
    }

    @Test
    fun `job 10 - a new listing opens a match on the best candidate and tells both players`() {
        // Bob lists two Charizards with IVs of 10 and 31. Alice's want comes last, so it is
        // matched against both listings.
        type(
            "join Alice", "join Bob",
            "give Bob charizard ivs=10/10/10/10/10/10", "give Bob charizard ivs=31/31/31/31/31/31",
            "as Bob /pokehave 1", "as Bob /pokehave 2", "as Alice /pokewant zard",
        )
        val id = lastMatchId()
        // The all-31 Charizard scores higher, so it is the one opened as a match.
        assertTrue(saw("Alice", "Match for your want #${lastListingId()} - Bob (no completed trades yet) has Charizard (Lv5, Hardy, IVs 31/31/31/31/31/31)"))
        assertTrue(saw("Bob", "matches what Alice (no completed trades yet) is looking for: Charizard (any)"))
        for (who in listOf("Alice", "Bob")) {
            assertTrue(saw(who, "[Confirm trade](/poketrade confirm $id)"))
            assertTrue(saw(who, "(title) Trade match!"))
            assertTrue(saw(who, "(sound chime"))
            // The listing that was not picked is reported as another possible match.
            assertTrue(saw(who, "(1 other possible match(es) are still on the book.)"))
        }
    }

    @Test
    fun `job 11 - poketrade lists pending matches with counterpart, badge and buttons`() {
        val id = matched()
        type("as Alice /poketrade")
        // The match row is the last line Alice was sent.
        assertEquals(
            "#$id with Bob (no completed trades yet) - Charizard (Lv5, Hardy, IVs 0/0/0/0/0/0) " +
                "[confirm](/poketrade confirm $id) [dismiss](/poketrade dismiss $id)",
            seen("Alice").last(),
        )
    }

    @Test
    fun `job 12 - confirming sends Cobblemon's trade request once and shows the safety note once`() {
        val id = matched()
        type("as Alice /poketrade confirm $id")
        assertTrue(saw("Bob", "(trade request from Alice, expires in 60s)"))
        assertTrue(saw("Alice", "Trade request sent to Bob."))
        assertTrue(saw("Alice", "Look for Charizard (0/0/0/0/0/0) on their side."))

        // A second confirm of the same id finds no match. Bob's new listing opens a fresh match,
        // which Alice then confirms.
        type("as Alice /poketrade confirm $id", "give Bob charizard", "as Bob /pokehave 2")
        type("as Alice /poketrade confirm ${lastMatchId()}")
        assertTrue(saw("Alice", "No pending match #$id."))
        // The safety note is shown once per player, but each confirmed match sends its own trade
        // request.
        assertEquals(1, seen("Alice").count { "Safety note" in it })
        assertEquals(2, seen("Bob").count { "(trade request from Alice" in it })
    }

    @Test
    fun `job 13 - dismissing a match keeps the listings`() {
        val id = matched()
        // Bob dismisses the match, then checks that it is gone and that his listing is still
        // there.
        type("as Bob /poketrade dismiss $id", "as Bob /poketrade", "as Bob /pokehave list")
        assertTrue(saw("Bob", "Dismissed match #$id. Your listings are still active."))
        assertTrue(saw("Bob", "You have no pending trade matches."))
        assertTrue(saw("Bob", "Your active listings (1/10):"))
    }

    @Test
    fun `job 14 - a completed trade counts for both and closes listings backed by the traded Pokemon`() {
        matched()
        // Bob's /pokehave was printed after Alice's want, so the newest listing id is his.
        val have = lastListingId()
        // Slot 1 holds Bob's listed Charizard, so trading it closes that listing.
        type("trade Alice 1 Bob 1", "as Alice /bravetix reputation", "as Bob /bravetix reputation", "as Bob /pokehave list")
        assertTrue(saw("Bob", "Listing #$have (Charizard) closed - that Pokemon has been traded."))
        assertTrue(saw("Alice", "Alice (1 completed trade)"))
        assertTrue(saw("Bob", "Bob (1 completed trade)"))
        assertTrue(saw("Bob", "You have no active listings."))
    }

    @Test
    fun `job 24 - a player who joins is told of waiting matches`() {
        matched()
        // Rejoining must announce the match that is still pending.
        type("leave Alice", "join Alice")
        assertEquals("[Trade Exchange] You have 1 trade match waiting. [view](/poketrade)", seen("Alice").last())
    }
}
