/*
 * Tests behaviour that needs the server's lifecycle: maintenance on ticks over a stored book,
 * persistence across a restart, a datapack reload of the species table, and tab completion.
 * restart writes the stored book or config while the server is down, so the new server loads them
 * at start. "tick" lines advance the server by the given count, or by one tick if no count is
 * given. "suggest" lines print the completions for a partly typed command.
 */
package com.bravetix

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Species
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 23 and 25-27: maintenance ticks, persistence, datapack reload and tab completion. */
class ServerJobsTest : HostTest() {
    @Test
    fun `job 23 - maintenance every 100 ticks expires listings and matches, prunes old ones and saves`() {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        restart {
            // OLDW1 expired a second ago, and LIVE2 and LIVE4 have an hour left. GONE3 was
            // cancelled and expired 100 hours ago. MATC5 joins the two live listings and expired a
            // second ago.
            writeBook(
                listOf(
                    want("OLDW1", "Alice", "Eevee", now - 1000), want("LIVE2", "Alice", "Abra", now + hour),
                    want("GONE3", "Bob", "Zubat", now - 100 * hour, "CANCELLED"), want("LIVE4", "Bob", "Abra", now + hour),
                ),
                listOf(match("MATC5", "LIVE2", "LIVE4", now - 1000)),
            )
        }
        // After 99 ticks, maintenance has not run yet.
        type("join Alice", "join Bob", "tick 99")
        assertFalse(saw("Alice", "expired"))

        // The 100th tick runs maintenance.
        type("tick")
        assertTrue(saw("Alice", "Your WANT listing #OLDW1 (Eevee) expired without a match."))
        for (who in listOf("Alice", "Bob")) assertTrue(saw(who, "Match #MATC5 expired without confirmation."))
        val saved = Files.readString(dataFile("listings.json"))
        assertTrue("\"status\": \"EXPIRED\"" in saved)
        // GONE3 is past retention and pruned, and expired MATC5 is dropped, before the book is
        // saved.
        assertFalse("GONE3" in saved || "MATC5" in saved)
    }

    @Test
    fun `job 25 - listings, matches and reputation survive a stop and start`() {
        // Trading the two Abras in slot 2 is not the pending match, yet it still counts as a
        // completed trade for both players.
        type(
            "join Alice", "join Bob", "give Alice eevee", "give Bob charizard", "give Alice abra", "give Bob abra",
            "as Alice /pokewant zard", "as Bob /pokehave 1", "trade Alice 2 Bob 2",
        )
        val match = lastMatchId()
        // No prepare step is given, so the new server only has what the old one saved.
        restart()
        type("join Alice", "as Alice /pokewant list", "as Alice /poketrade", "as Alice /bravetix reputation Alice")
        assertTrue(saw("Alice", "WANT Charizard (any)"))
        assertTrue(saw("Alice", "#$match with Bob (1 completed trade)"))
        assertTrue(saw("Alice", "Alice (1 completed trade)"))
    }

    @Test
    fun `job 26 - a datapack reload rebuilds the species table`() {
        type("join Alice", "as Alice /pokewant eevee")
        val added = Species("Sprigatito")
        // implemented is shared state, so the added species is removed in finally to keep it out
        // of other tests.
        PokemonSpecies.implemented += added
        try {
            type("as Alice /pokewant sprigatito")
            assertTrue(saw("Alice", "Unknown species \"sprigatito\""))
            // Until the reload, the index still holds the old table and rejects the new species.
            type("reload", "as Alice /pokewant sprigatito")
            assertTrue(saw("Alice", ": Sprigatito (any)"))
        } finally {
            PokemonSpecies.implemented -= added
        }
    }

    @Test
    fun `job 27 - tab completion offers typeable species, natures, own ids and online players`() {
        type("join Alice", "join Bob", "give Bob charizard", "as Alice /pokewant zard", "as Bob /pokewant eevee", "as Bob /pokehave 1")
        val match = lastMatchId()
        type(
            "suggest Alice /pokewant mr",
            "suggest Alice /pokewant flab",
            "suggest Alice /pokewant eevee true 0 ti",
            "suggest Bob /pokewant cancel ",
            "suggest Alice /poketrade confirm ",
            "suggest Alice /bravetix reputation ",
        )
        // Bob's listing ids are taken from his "Listed" lines in the order they were printed.
        val bobs = Regex("#(\\w+)").findAll(seen("Bob").filter { "Listed" in it }.joinToString()).map { it.groupValues[1] }.toList()
        assertEquals(
            listOf(
                "* suggestions: Mr.Mime",
                "* suggestions: Flabebe",
                "* suggestions: Timid",
                "* suggestions: ${bobs.joinToString(", ")}",
                "* suggestions: $match",
                "* suggestions: Alice, Bob",
            ),
            output.filter { it.startsWith("* suggestions") },
        )
        // The unaccented form typed from the suggestion still lists the accented species name.
        type("as Alice /pokewant Flabebe")
        assertTrue(saw("Alice", ": Flabébé (any)"))
    }
}
