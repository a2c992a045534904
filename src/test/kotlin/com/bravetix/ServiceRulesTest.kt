/*
 * Drives the trade service through console lines and checks the chat each player receives. Cases
 * that need an exact book write it inside restart, as JSON for listings and matches. The asserts
 * read chat in two ways: seen keeps the order, and saw looks for a substring. The shared fields
 * describe one HAVE listing by Bob for a Charizard, and every seeded match uses it as its HAVE
 * leg.
 */
package com.bravetix

import com.cobblemon.mod.common.api.storage.party.PartyPosition
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.util.party
import java.nio.file.Files
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The error paths under the listing, confirm and maintenance jobs, typed at the host console. */
class ServiceRulesTest : HostTest() {
    /**
     * Read once for this test instance, so seeded expiries like now + hour and now - 1000 are
     * relative to it; the 1000 ms in the past marks a listing or match as already run out.
     */
    private val now = System.currentTimeMillis()
    /**
     * One hour in milliseconds (60 × 60 × 1000), the lifetime that keeps seeded listings and
     * matches live during a test.
     */
    private val hour = 3_600_000L
    /**
     * The untradeable case puts a Pokemon with this same uuid into Bob's party, so listing #HAVE2
     * still points at it.
     */
    private val bobsCharizard = UUID.randomUUID()
    /**
     * Listing #HAVE2, live for an hour, offering the Charizard with uuid bobsCharizard.
     */
    private val have =
        """{"id":"HAVE2","playerUuid":"${uuidOf("Bob")}","playerName":"Bob","side":"HAVE","createdAt":0,"expiresAt":${now + hour},
           "offered":{"pokemonUuid":"$bobsCharizard","speciesKey":"charizard","speciesName":"Charizard"}}"""

    @Test
    fun `confirm drops an expired match and one whose listing has run out`() {
        restart {
            // WANT1 is live and WANT3 ran out a second ago. OLDM1 has itself expired, while DEAD2
            // is live but rests on WANT3, so each match hits a different message.
            writeBook(
                listOf(want("WANT1", "Alice", "Charizard", now + hour), want("WANT3", "Alice", "Charizard", now - 1000), have),
                listOf(match("OLDM1", "WANT1", "HAVE2", now - 1000), match("DEAD2", "WANT3", "HAVE2", now + hour)),
            )
        }
        // The first confirm uses a lower-case id and the reply still names #OLDM1, so ids match
        // regardless of case. The third confirm gets "No pending match", which shows the first
        // confirm removed the expired match.
        type("join Alice", "join Bob", "as Alice /poketrade confirm oldm1", "as Alice /poketrade confirm DEAD2", "as Alice /poketrade confirm OLDM1")
        // drop(1) skips the first line Alice saw, which is not one of the confirm replies.
        assertEquals(
            listOf(
                "[Trade Exchange] Match #OLDM1 has expired.",
                "[Trade Exchange] One of the listings behind match #DEAD2 is no longer active.",
                "[Trade Exchange] No pending match #OLDM1.",
            ),
            seen("Alice").drop(1),
        )
    }

    @Test
    fun `confirm waits for an offline player and for a Pokemon in the PC without using up the match`() {
        // pc=1:1 places Bob's Charizard in the PC, and /pokehave pc 1 1 offers it from that box
        // and slot, which matches Alice's want.
        type("join Alice", "join Bob", "give Bob charizard pc=1:1", "as Alice /pokewant zard", "as Bob /pokehave pc 1 1")
        val id = lastMatchId()
        // With Bob offline the confirm only reports the wait. The same id is confirmed again
        // below, which shows the match stayed open.
        type("leave Bob", "as Alice /poketrade confirm $id")
        assertTrue(saw("Alice", "The other player is offline right now. The match stays open for "))

        // Bob is back, but the Charizard is still in the PC, so both sides are told to move it.
        type("join Bob", "as Alice /poketrade confirm $id")
        assertTrue(saw("Bob", "Move Charizard into your party before confirming"))
        assertTrue(saw("Alice", "Bob needs to move that Pokemon into their party first - they have been told."))
        // No "(trade request" line reached Bob, so nothing was sent to start the trade itself.
        assertTrue(seen("Bob").none { "(trade request" in it })

        // Bare /poketrade lists Bob's open matches, and this id with Alice is still there, so
        // neither failed confirm used it up.
        type("as Bob /poketrade")
        assertTrue(saw("Bob", "#$id with Alice"))
    }

    @Test
    fun `confirm cancels a listing whose Pokemon has left its owner or become untradeable`() {
        // HAVE2 points at bobsCharizard, but Bob is never given that Pokemon here, so the confirm
        // finds it in neither party nor PC.
        restart { writeBook(listOf(want("WANT1", "Alice", "Charizard", now + hour), have), listOf(match("MAT01", "WANT1", "HAVE2", now + hour))) }
        type("join Alice", "join Bob", "as Alice /poketrade confirm MAT01")
        // The owner is told the listing was cancelled, and the player who confirmed gets a
        // separate refusal.
        assertTrue(saw("Bob", "Listing #HAVE2 (Charizard) has been cancelled because it is no longer in their party or PC."))
        assertTrue(saw("Alice", "That trade cannot go ahead: Charizard is no longer available"))

        // The book is written again so the second case starts from a HAVE2 that has not been
        // cancelled.
        restart { writeBook(listOf(want("WANT1", "Alice", "Charizard", now + hour), have), listOf(match("MAT01", "WANT1", "HAVE2", now + hour))) }
        type("join Alice", "join Bob")
        // A Pokemon with the listed uuid sits in party slot 0 but is flagged untradeable, so it is
        // found yet may not be traded.
        host.player("Bob")!!.party().set(PartyPosition(0), Pokemon(Species("Charizard"), uuid = bobsCharizard, tradeable = false))
        // This time Bob, the owner, confirms, and he gets only the cancellation, not the refusal
        // Alice got in the first case.
        type("as Bob /poketrade confirm MAT01")
        assertTrue(saw("Bob", "Listing #HAVE2 (Charizard) has been cancelled because it has been marked untradeable."))
        assertFalse(saw("Bob", "That trade cannot go ahead"))
    }

    @Test
    fun `a want explains an unknown nature or offering, and the listing limit holds`() {
        // With a limit of one, the first valid want fills it.
        restart { writeConfig("""{"maxActiveListingsPerPlayer": 1}""") }
        // The grumpy nature and the qqqq offering are each refused, so only the plain eevee want
        // is listed, and abra then hits the limit.
        type(
            "join Alice", "as Alice /pokewant eevee false 0 grumpy", "as Alice /pokewant eevee false 0 timid qqqq",
            "as Alice /pokewant eevee", "as Alice /pokewant abra",
        )
        // Lines containing "Listed" are filtered out, which drops the success reply and leaves the
        // three errors in order.
        assertEquals(
            listOf(
                "[Trade Exchange] Unknown nature \"grumpy\". Try one of: Hardy, Lonely, Brave, Adamant, Naughty, Bold, ...",
                "[Trade Exchange] Unknown species \"qqqq\" for what you are offering. No such species.",
                "[Trade Exchange] You already have 1 active listings (the limit is 1). Cancel one with /pokewant cancel <id>.",
            ),
            seen("Alice").filter { "Listed" !in it },
        )
    }

    @Test
    fun `a quiet maintenance pass does not rewrite the book`() {
        type("join Alice", "as Alice /pokewant eevee")
        val before = Files.readString(dataFile("listings.json"))
        Thread.sleep(5)
        // Nothing has expired, so the file text after the tick must equal what was saved before
        // it.
        type("tick 100")
        assertEquals(before, Files.readString(dataFile("listings.json")))
    }
}
