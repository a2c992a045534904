/*
 * Checks the Discord webhook commands and notices end to end against a local receiver. The URL
 * handed to the service keeps the discord.com host but carries the receiver's port. nextEmbed
 * takes one posted body from the receiver's queue and reduces its first embed to the title and a
 * map of field names to values. The tests then compare whole embeds in the order they arrive, and
 * they also check that no extra body comes.
 */
package com.bravetix

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import discord.WebhookReceiver
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 19 and 20: the webhook settings and the notices, delivered to the receiver in stubs/discord. */
class WebhookJobsTest : HostTest() {
    /**
     * The receiver also appends each delivery to output, which the first job 20 test checks for a
     * line starting "[discord] {".
     */
    private val receiver = WebhookReceiver(out = output::add)
    private val url = "https://discord.com:${receiver.port}/api/webhooks/1/token"

    /**
     * Runs after each test so the receiver does not outlive it.
     */
    @AfterEach
    fun closeReceiver() = receiver.close()

    /** The next embed the receiver got, as title to its fields. */
    private fun nextEmbed(): Pair<String, Map<String, String>> {
        // Waits up to 10 seconds for a delivery, and fails the test if none comes.
        val body = receiver.bodies.poll(10, TimeUnit.SECONDS) ?: error("no webhook delivery")
        val embed = JsonParser.parseString(body).asJsonObject.getAsJsonArray("embeds")[0].asJsonObject
        // An embed without a fields array gives null here, which orEmpty below turns into an empty
        // map.
        val fields = embed.getAsJsonArray("fields")?.associate { f -> (f as JsonObject)["name"].asString to f["value"].asString }
        return embed["title"].asString to fields.orEmpty()
    }

    @Test
    fun `job 19 - the webhook is set only to a Discord URL, tested, and cleared`() {
        // A URL outside discord.com is refused.
        type("join Olga op", "as Olga /bravetix config webhook https://example.com/api/webhooks/1/token")
        assertTrue(saw("Olga", "That does not look like a Discord webhook URL."))

        type("as Olga /bravetix config webhook $url", "as Olga /bravetix config webhook test")
        assertTrue(saw("Olga", "Discord webhook saved."))
        // Saving the URL also writes it into the config file.
        assertTrue(url in Files.readString(runDir.resolve("config/bravetix.json")))
        assertTrue(saw("Olga", "Test message queued."))
        // The test command posts an embed titled "Trade Exchange connected".
        assertEquals("Trade Exchange connected", nextEmbed().first)

        // After clear, test finds no webhook to post to.
        type("as Olga /bravetix config webhook clear", "as Olga /bravetix config webhook test")
        assertTrue(saw("Olga", "Discord webhook disabled."))
        assertTrue(saw("Olga", "No webhook configured, or the URL was rejected."))
    }

    @Test
    fun `job 20 - new listings and matches reach the webhook as embeds`() {
        // Bob's Eevee is shiny, level 12 and Timid, with IVs 31 down to 26. Olga's want passes
        // true, so it requires shiny, and Bob's offer matches it.
        type(
            "join Olga op", "join Bob", "give Bob eevee shiny level=12 nature=timid ivs=31/30/29/28/27/26",
            "as Olga /bravetix config webhook $url", "as Olga /pokewant eevee true",
        )
        val want = lastListingId()
        type("as Bob /pokehave 1")
        // Embeds arrive in order: the want, then the offer, then the match. The want embed carries
        // only its Shiny and Listing fields.
        assertEquals("New want listing" to mapOf("Shiny" to "required", "Listing" to "#$want"), nextEmbed())
        val offer = mapOf("Level" to "12", "Shiny" to "yes", "Nature" to "Timid", "IVs" to "31/30/29/28/27/26", "Listing" to "#${lastListingId()}")
        assertEquals("New offer" to offer, nextEmbed())
        // The match embed joins shininess, species and level into one value, "Shiny Eevee (Lv12)".
        val match = mapOf("Pokemon" to "Shiny Eevee (Lv12)", "IVs" to "31/30/29/28/27/26", "Match" to "#${lastMatchId()}")
        assertEquals("Trade match found" to match, nextEmbed())
        assertTrue(output.any { it.startsWith("[discord] {") })
    }

    @Test
    fun `job 20 - each notice has its own switch`() {
        // webhookOnNewListing false silences both the want and the offer notices, so the first
        // embed is the match.
        restart { writeConfig("""{"discordWebhookUrl": "$url", "webhookOnNewListing": false}""") }
        type("join Alice", "join Bob", "give Bob eevee", "as Alice /pokewant eevee", "as Bob /pokehave 1")
        assertEquals("Trade match found", nextEmbed().first)

        // With webhookOnMatch false, only the two listing notices arrive, and no third body comes
        // within a second.
        restart { writeConfig("""{"discordWebhookUrl": "$url", "webhookOnMatch": false}""") }
        type("join Alice", "join Bob", "give Bob eevee", "as Alice /pokewant eevee", "as Bob /pokehave 1")
        assertEquals("New want listing", nextEmbed().first)
        assertEquals("New offer", nextEmbed().first)
        assertNull(receiver.bodies.poll(1, TimeUnit.SECONDS))
    }
}
