/*
 * Tests DiscordWebhook on its own: URL screening, the embed payload's size caps and mention block,
 * and delivery rules. Delivery goes to a local WebhookReceiver that answers with the status codes
 * queued in answers. Each bodies.poll waits for one request body, so the order of queued answers
 * and polls matches the attempts the webhook makes. Texts.formatDuration is checked separately.
 */
package com.bravetix

import com.bravetix.notify.DiscordWebhook
import com.bravetix.ui.Texts
import com.google.gson.JsonObject
import discord.WebhookReceiver
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** DiscordWebhook's URL check, embed limits and delivery rules, and Texts.formatDuration. */
class NotifyRulesTest {
    @Test
    fun `only https URLs on Discord's hosts are accepted`() {
        // The scheme is matched in any case, and Discord subdomains and the discordapp host pass.
        for (url in listOf("https://discord.com/api/webhooks/1/t", "https://ptb.discord.com/x", "HTTPS://discordapp.com/x")) {
            assertTrue(DiscordWebhook.isPlausibleWebhookUrl(url), url)
        }
        // Plain http, a look-alike host, a missing scheme, an empty string and a host with a space
        // are all refused.
        for (url in listOf("http://discord.com/x", "https://notdiscord.com/x", "discord.com/api", "", "https://bad host/")) {
            assertFalse(DiscordWebhook.isPlausibleWebhookUrl(url), url)
        }
    }

    @Test
    fun `embeds are cut to Discord's limits and allow no mentions`() {
        // Each part is oversized: a 300-character title, a 5000-character description and 30
        // fields.
        val payload = DiscordWebhook.embedPayload("t".repeat(300), "d".repeat(5000), 1, List(30) { "n".repeat(300) to "v".repeat(2000) })
        val embed = payload.getAsJsonArray("embeds")[0].asJsonObject
        val fields = embed.getAsJsonArray("fields")
        val first = fields[0] as JsonObject
        // Title, description, field count, field name and field value are cut to 256, 4096, 25,
        // 256 and 1024.
        assertEquals(listOf(256, 4096, 25, 256, 1024), listOf(embed["title"].asString.length, embed["description"].asString.length, fields.size(), first["name"].asString.length, first["value"].asString.length))
        // An empty parse list stops Discord from resolving any mention.
        assertEquals(0, payload.getAsJsonObject("allowed_mentions").getAsJsonArray("parse").size())
        // Without fields, the fields key is left out entirely.
        assertNull(DiscordWebhook.embedPayload("t", "d", 1).getAsJsonArray("embeds")[0].asJsonObject["fields"])
    }

    @Test
    fun `rate limits and server errors are retried, other rejections are dropped`() {
        WebhookReceiver(out = {}).use { receiver ->
            DiscordWebhook().use { webhook ->
                val url = "https://discord.com:${receiver.port}/api/webhooks/1/token"
                // The first two attempts get 429 and 500, so the payload must be sent a third
                // time.
                receiver.answers += listOf(429, 500)
                // enqueue returns true when it accepts the payload.
                assertTrue(webhook.enqueue(url, DiscordWebhook.embedPayload("A", "", 1), "A"))
                receiver.bodies.poll(10, TimeUnit.SECONDS)
                // The clock starts at the first delivery, so the first HTTPS handshake is not timed.
                val start = System.nanoTime()
                receiver.bodies.poll(10, TimeUnit.SECONDS)
                // Retry-After (0 here) replaces the first one-second backoff.
                assertTrue(System.nanoTime() - start < 900_000_000)
                assertTrue("\"A\"" in receiver.bodies.poll(10, TimeUnit.SECONDS)!!)

                // A 404 is not retried, so B arrives once and nothing more comes within two
                // seconds.
                receiver.answers += 404
                webhook.enqueue(url, DiscordWebhook.embedPayload("B", "", 1), "B")
                assertTrue("\"B\"" in receiver.bodies.poll(10, TimeUnit.SECONDS)!!)
                assertNull(receiver.bodies.poll(2, TimeUnit.SECONDS))
            }
        }
        // A closed webhook refuses new payloads by returning false.
        assertFalse(DiscordWebhook().apply { close() }.enqueue("https://discord.com/x", JsonObject(), "closed"))
    }

    @Test
    fun `durations read in minutes, hours and days`() {
        val minute = 60_000L
        // 0 reads "moments", anything under 60000 ms "under a minute", whole hours drop the
        // minutes, and 1501 minutes, which is 1d 1h 1m, shows only "1d 1h".
        val cases = mapOf(0L to "moments", 59_999L to "under a minute", 59 * minute to "59m", 60 * minute to "1h",
            61 * minute to "1h 1m", 1440 * minute to "1d", 1501 * minute to "1d 1h")
        assertEquals(cases.values.toList(), cases.keys.map(Texts::formatDuration))
    }
}
