/*
 * Tests /pokewant and /pokehave through the host console: help text, species parsing, the offer
 * picker, listing by party, PC or uuid reference, the per-player list and cancellation. Pokemon
 * come from give lines, whose options mark one untradeable, place it with pc=box:slot or set its
 * level. Listing ids are read back from the printed "Listed" lines with lastListingId. Replies are
 * found by substring with saw, or by position after the header lines are skipped.
 */
package com.bravetix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 2-9: creating, listing and cancelling listings, typed at the host console. */
class ListingJobsTest : HostTest() {
    @Test
    fun `job 2 - pokewant alone prints help`() {
        type("join Alice", "as Alice /pokewant")
        assertTrue(saw("Alice", "/pokewant <species> [shiny] [min_ivs] [nature] [offering]"))
        assertTrue(saw("Alice", "/pokewant cancel <id>"))
    }

    @Test
    fun `job 3 - want listings resolve aliases and accents and explain unknown species`() {
        // Quoted arguments keep spaces and accents. The words map in turn to species, shiny,
        // minimum IVs, nature and offering.
        type(
            "join Alice",
            "as Alice /pokewant zard true 25 timid \"Mr. Mime\"",
            "as Alice /pokewant \"Flabébé\"",
            "as Alice /pokewant \"alolan rattata\"",
        )
        assertTrue(saw("Alice", "Listed want #${lastListingId()}"))
        // Without a config file, a listing gets the 2d default expiry.
        assertTrue(saw("Alice", ": Charizard (shiny, Timid, IVs 25+, offering Mr. Mime) - expires in 2d."))
        assertTrue(saw("Alice", ": Flabébé (any)"))
        // The regional prefix is recognised only to give the hint, and no listing is made.
        assertTrue(saw("Alice", "Unknown species \"alolan rattata\". Regional forms are not matched separately yet - try \"Rattata\"."))
    }

    @Test
    fun `job 4 - pokehave alone lists party then PC with offer buttons and marks untradeable ones`() {
        type("join Alice", "give Alice eevee", "give Alice abra untradeable", "give Alice vulpix pc=2:5", "as Alice /pokehave")
        // drop(1) skips the header line, so rows[i] is the i-th Pokemon, party first and then PC.
        val rows = seen("Alice").drop(1)
        assertTrue(rows[0].startsWith("party slot 1") && rows[0].endsWith("[offer](/pokehave 1)"), rows[0])
        assertTrue(rows[1].startsWith("party slot 2") && rows[1].endsWith("[untradeable]"), rows[1])
        assertTrue(rows[2].startsWith("PC box 2, slot 5") && rows[2].endsWith("[offer](/pokehave pc 2 5)"), rows[2])

        type("as Alice /pokehave pc 2 5")
        // give sets no IVs, level or nature here, so Vulpix shows Lv5, Hardy and all-zero IVs.
        assertTrue(saw("Alice", "Vulpix (Lv5, Hardy, IVs 0/0/0/0/0/0) from your PC box 2, slot 5."))
    }

    @Test
    fun `job 5 - a party Pokemon is listed once with what is sought`() {
        type("join Bob", "give Bob charizard level=36", "as Bob /pokehave 1 eevee")
        val id = lastListingId()
        assertTrue(saw("Bob", "Listed #$id: Charizard (Lv36, Hardy, IVs 0/0/0/0/0/0) looking for Eevee from your party slot 1."))

        type("as Bob /pokehave 1")
        // The same party Pokemon cannot be listed twice; the reply names the existing id.
        assertTrue(saw("Bob", "That Pokemon is already listed as #$id."))
    }

    @Test
    fun `job 6 - PC listings carry a heads-up and are refused when the server allows only the party`() {
        type("join Bob", "give Bob charizard pc=1:3", "as Bob /pokehave pc 1 3")
        assertTrue(saw("Bob", "from your PC box 1, slot 3."))
        // A PC listing is accepted, but a warning is added.
        assertTrue(saw("Bob", "Heads up: Cobblemon's trade screen only exchanges Pokemon from your party"))

        // The config is written while the server is down, so the new server starts with party-only
        // listings. Bob must join again after the restart.
        restart { writeConfig("""{"allowPcListings": false}""") }
        type("join Bob", "give Bob charizard pc=1:4", "as Bob /pokehave pc 1 4")
        assertTrue(saw("Bob", "This server only allows listing Pokemon from your party."))
    }

    @Test
    fun `job 7 - pokehave uuid takes a uuid or a party or PC reference and explains bad ones`() {
        type("join Bob", "join Alice", "give Bob charizard", "give Alice eevee")
        // Alice's Eevee was the last Pokemon given, so the newest printed uuid is hers.
        val alices = lastId("uuid ([0-9a-f-]{36})")
        // The uuid subcommand also takes quoted party and PC references.
        type("give Bob abra pc=1:2", "as Bob /pokehave uuid \"pc:1:2\"", "as Bob /pokehave uuid \"party:1\" eevee")
        assertTrue(saw("Bob", "Abra (Lv5, Hardy, IVs 0/0/0/0/0/0) from your PC box 1, slot 2."))
        assertTrue(saw("Bob", "Charizard (Lv5, Hardy, IVs 0/0/0/0/0/0) looking for Eevee from your party slot 1."))

        // Alice's uuid is not Bob's to list, and "pc:1" has no slot, so it gets the format hint.
        type("as Bob /pokehave uuid $alices", "as Bob /pokehave uuid \"pc:1\"")
        assertTrue(saw("Bob", "You do not own that Pokemon."))
        assertTrue(saw("Bob", "PC references look like pc:<box>:<slot>, for example pc:1:14"))
    }

    @Test
    fun `job 8 - list shows own active listings oldest first with cancel buttons and the match hint`() {
        type("join Alice", "join Bob", "give Bob charizard", "as Alice /pokewant zard")
        val want = lastListingId()
        // The pause gives the second want a later creation time, because the list is sorted oldest
        // first.
        Thread.sleep(5)
        type("as Alice /pokewant eevee")
        val second = lastListingId()
        type("as Bob /pokehave 1", "as Alice /pokehave list")
        // dropWhile skips earlier output up to the header, which shows the count against the limit
        // of 10.
        val rows = seen("Alice").dropWhile { "Your active listings (2/10):" !in it }
        assertTrue(rows[1].startsWith("#$want WANT Charizard (any)") && rows[1].endsWith("[cancel](/pokewant cancel $want)"), rows[1])
        assertTrue(rows[2].startsWith("#$second WANT Eevee (any)"), rows[2])
        // Bob's Charizard matched Alice's first want, so the list ends with the pending-match
        // hint.
        assertEquals("[Trade Exchange] You have 1 pending match(es). [view](/poketrade)", rows[3])
    }

    @Test
    fun `job 9 - cancel takes ids in any case and treats someone else's id as unknown`() {
        type("join Alice", "join Bob", "as Alice /pokewant eevee")
        val id = lastListingId()
        // Bob cancels Alice's id and is told he has no such listing. Alice then cancels it in
        // lower case.
        type("as Bob /pokehave cancel $id", "as Alice /pokewant cancel ${id.lowercase()}", "as Alice /pokewant list")
        assertTrue(saw("Bob", "You have no listing #$id."))
        assertTrue(saw("Alice", "Cancelled listing #$id."))
        assertTrue(saw("Alice", "You have no active listings."))
        assertFalse(saw("Alice", "WANT Eevee"))
    }
}
