/*
 * Drives the /bravetix command through HostTest's console and checks permissions, reputation
 * lookup, config display and change, admin removal and the admin report. Each test types join,
 * give, trade and command lines, then reads what each recipient was sent through seen and saw.
 * Some tests also read the JSON files written under the temporary run folder. The console is
 * addressed as its own recipient, and "op" after a join name gives that player operator rights, as
 * Olga's extra lines show.
 */
package com.bravetix

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 15-18, 21 and 22: /bravetix for players, operators and the console. */
class AdminJobsTest : HostTest() {
    @Test
    fun `job 15 - the overview shows admin lines to operators only`() {
        // Alice joins without op and Olga with it, so the same command is compared across the two
        // permission levels.
        type("join Alice", "join Olga op", "as Alice /bravetix", "as Olga /bravetix")
        assertTrue(saw("Alice", "/bravetix reputation [player]"))
        // The admin line is checked as missing for Alice and present for Olga.
        assertFalse(saw("Alice", "/bravetix admin remove <id> | report"))
        assertTrue(saw("Olga", "/bravetix admin remove <id> | report"))
    }

    @Test
    fun `job 16 - reputation for self or an online player, and the console must name one`() {
        type(
            "join Alice", "join Bob",
            "as Alice /bravetix reputation", "as Alice /bravetix reputation Bob", "as Alice /bravetix reputation Carol",
            "console /bravetix reputation",
        )
        // seen keeps the print order, so the three replies must come in the order typed. Carol
        // never joined, so her lookup fails instead of reading stored data.
        assertEquals(
            listOf(
                "[Trade Exchange] Alice (no completed trades yet)",
                "[Trade Exchange] Bob (no completed trades yet)",
                "[Trade Exchange] No online player called \"Carol\".",
            ),
            seen("Alice"),
        )
        // The console has no reputation of its own, so a bare reputation command from it only asks
        // for a name.
        assertEquals(listOf("[Trade Exchange] Name a player: /bravetix reputation <player>"), seen("console"))
    }

    @Test
    fun `job 17 - config show is for operators`() {
        type("join Alice", "join Olga op", "as Olga /bravetix config show", "as Alice /bravetix config show")
        assertTrue(saw("Olga", "listing expiry:        48h"))
        assertTrue(saw("Olga", "discord webhook:       not set"))
        // single() fails if Alice got more than one line, so a non-operator gets exactly one
        // reply, an unknown-command text, and no config lines.
        assertTrue(seen("Alice").single().startsWith("Unknown command"))
    }

    @Test
    fun `job 18 - config expiry is saved and applies to new listings`() {
        type("join Olga op", "as Olga /bravetix config expiry 5", "as Olga /pokewant eevee")
        assertTrue(saw("Olga", "Listings now expire after 5h."))
        // The config file is read right after the command, so the new expiry must already be
        // written to disk, not only held in memory.
        assertTrue("\"listingExpiryHours\": 5," in Files.readString(runDir.resolve("config/bravetix.json")))
        // The listing made after the change reads 5h instead of the 48h shown in job 17.
        assertTrue(saw("Olga", "Eevee (any) - expires in 5h."))
    }

    @Test
    fun `job 21 - admin remove closes a listing as cancelled and tells its owner`() {
        type("join Bob", "give Bob charizard", "as Bob /pokehave 1")
        val id = lastListingId()
        // The id is lowercased, so admin remove must find listings whatever the case.
        type("console /bravetix admin remove ${id.lowercase()}")
        assertTrue(saw("console", "Removed listing #$id by Bob."))
        assertTrue(saw("Bob", "An admin removed your listing #$id (Charizard)."))
        // The removed listing stays in listings.json with status CANCELLED rather than being
        // deleted.
        assertTrue("\"status\": \"CANCELLED\"" in Files.readString(dataFile("listings.json")))
    }

    @Test
    fun `job 22 - admin report counts the book, the index and the traders`() {
        type(
            "join Alice", "join Bob", "give Alice eevee", "give Bob abra",
            "as Alice /pokewant zard", "as Bob /pokewant zard", "as Bob /pokewant eevee", "trade Alice 1 Bob 1",
            "console /bravetix admin report",
        )
        val report = seen("console")
        // Three wants were made and no /pokehave, so offers are 0. Alice made one of the two
        // Charizard wants, and the Alice/Bob trade line is counted for Alice.
        for (line in listOf("  active wants:     3", "  active offers:    0", "  species indexed:  54", "  species aliases:  69", "  Alice: 1", "  Charizard: 2")) {
            assertTrue(line in report, line)
        }
        // Species tallies are printed highest count first, so Charizard with two wants must come
        // before Eevee with one.
        assertTrue(report.indexOf("  Charizard: 2") < report.indexOf("  Eevee: 1"))
    }
}
