/*
 * Validates a Discord webhook URL, then puts the payload on a bounded queue that one background
 * daemon thread drains. The worker posts each payload in up to three attempts, with a doubling
 * backoff between retries and honouring Retry-After on HTTP 429. Callers, the worker and close
 * share the running flag: once it is cleared, enqueue refuses work and the worker stops at its
 * next check. The companion checks webhook hosts and builds single-embed payloads with mentions
 * disabled.
 */
package com.bravetix.notify

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.bravetix.BraveTix
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Queue-backed Discord webhook delivery. Every notification is fire-and-forget; nothing here
 * may ever block the server thread or surface an exception to the caller.
 */
class DiscordWebhook(private val queueCapacity: Int = 64) : AutoCloseable {
    /**
     * Bounded to queueCapacity; enqueue uses offer, so a full queue drops the payload instead of
     * waiting.
     */
    private val queue = ArrayBlockingQueue<Delivery>(queueCapacity)
    /**
     * Built on first use, which is the worker's first send; redirects are never followed, so a 3xx
     * response ends up in the rejection branch below.
     */
    private val client: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()
    }
    @Volatile private var running = true
    /**
     * The thread starts in the constructor, and as a daemon it does not keep the JVM alive.
     */
    private val worker = Thread(::drain, "trade-exchange-webhook").apply {
        isDaemon = true
        priority = Thread.NORM_PRIORITY - 1
        start()
    }

    /** Queues a payload. Returns false (and logs) instead of blocking when full or closed. */
    fun enqueue(url: String, payload: JsonObject, description: String): Boolean {
        if (!running) return false
        if (!isPlausibleWebhookUrl(url)) {
            BraveTix.LOGGER.warn(
                "Refusing to send to a webhook URL that is not a Discord webhook. " +
                    "Set one with /bravetix config webhook <url>.",
            )
            return false
        }
        val accepted = queue.offer(Delivery(url.trim(), payload.toString(), description))
        if (!accepted) {
            BraveTix.LOGGER.warn("Webhook queue is full; dropped notification: {}", description)
        }
        return accepted
    }

    private fun drain() {
        while (running) {
            val delivery = try {
                // The one-second timeout lets the loop re-check running when nothing is queued; a
                // null poll just loops again.
                queue.poll(1, TimeUnit.SECONDS) ?: continue
            } catch (_: InterruptedException) {
                // close interrupts the worker; restoring the flag and returning ends the thread.
                Thread.currentThread().interrupt()
                return
            }
            try {
                deliver(delivery)
            } catch (t: Throwable) {
                // A webhook failure must never take the worker thread down with it.
                BraveTix.LOGGER.warn("Webhook delivery for '{}' failed", delivery.description, t)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun deliver(delivery: Delivery) {
        var backoffMs = INITIAL_BACKOFF_MS
        // Each attempt first checks running, so close stops retries between attempts. Three
        // attempts allow at most two sleeps, 1000 ms then 2000 ms, unless Retry-After sets the
        // wait.
        repeat(MAX_ATTEMPTS) { attempt ->
            if (!running) return
            val request = HttpRequest.newBuilder(URI.create(delivery.url))
                .header("Content-Type", "application/json")
                .header("User-Agent", USER_AGENT)
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(delivery.payload))
                .build()
            // A send that throws is retried after a backoff, unless this was the last attempt,
            // which logs and gives up.
            val response = runCatching { client.send(request, HttpResponse.BodyHandlers.ofString()) }
                .getOrElse { error ->
                    if (attempt == MAX_ATTEMPTS - 1) {
                        BraveTix.LOGGER.warn(
                            "Webhook '{}' gave up after {} attempts: {}",
                            delivery.description,
                            MAX_ATTEMPTS,
                            error.message,
                        )
                        return
                    }
                    backoffMs = sleepBackoff(backoffMs, retryAfterHeader = null)
                    return@repeat
                }
            // 2xx succeeds, 429 and statuses of 500 or more are retried, and every other status,
            // including 3xx and other 4xx, ends delivery at once.
            when (val status = response.statusCode()) {
                in 200..299 -> return
                429 -> {
                    val retryAfter = response.headers().firstValue("Retry-After").orElse(null)
                    if (attempt == MAX_ATTEMPTS - 1) {
                        BraveTix.LOGGER.warn("Webhook '{}' rate limited; dropped", delivery.description)
                        return
                    }
                    backoffMs = sleepBackoff(backoffMs, retryAfter)
                }
                in Int.MIN_VALUE until 500 -> {
                    // Anything below a server error will not get better on retry; most often a dead/invalid webhook.
                    BraveTix.LOGGER.warn(
                        "Webhook '{}' rejected with HTTP {}. Check the configured URL is still valid.",
                        delivery.description,
                        status,
                    )
                    return
                }
                else -> {
                    if (attempt == MAX_ATTEMPTS - 1) {
                        BraveTix.LOGGER.warn(
                            "Webhook '{}' failed with HTTP {} after {} attempts",
                            delivery.description,
                            status,
                            MAX_ATTEMPTS,
                        )
                        return
                    }
                    backoffMs = sleepBackoff(backoffMs, retryAfterHeader = null)
                }
            }
        }
    }

    private fun sleepBackoff(currentMs: Long, retryAfterHeader: String?): Long {
        // Retry-After is read as seconds: "2.5" gives 2500 ms and "60" is capped to 15000 ms; a
        // non-numeric value such as an HTTP date gives null, so the current backoff is used.
        val retryAfterMs = retryAfterHeader?.toDoubleOrNull()?.let { (it * 1000L).toLong() }
        val wait = retryAfterMs?.coerceAtMost(MAX_BACKOFF_MS) ?: currentMs
        try {
            Thread.sleep(wait)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        // The returned backoff doubles whether or not Retry-After applied, capped at
        // MAX_BACKOFF_MS: 1000 becomes 2000, and 8000 becomes 15000 rather than 16000.
        return (currentMs * 2).coerceAtMost(MAX_BACKOFF_MS)
    }

    override fun close() {
        // The flag is cleared first, so enqueue refuses new work before the worker is woken from
        // poll or sleep; join waits at most two seconds, and items still queued are not sent.
        running = false
        worker.interrupt()
        runCatching { worker.join(2000) }
    }

    private data class Delivery(val url: String, val payload: String, val description: String)

    companion object {
        const val COLOUR_NEW_LISTING = 0x5865F2
        const val COLOUR_MATCH = 0x57F287

        private const val MAX_ATTEMPTS = 3
        private const val INITIAL_BACKOFF_MS = 1000L
        private const val MAX_BACKOFF_MS = 15_000L
        private const val USER_AGENT = "CobblemonBraveTix (+https://modrinth.com)"

        /** Discord webhook URLs are always https under one of these hosts. */
        fun isPlausibleWebhookUrl(url: String): Boolean {
            val uri = runCatching { URI.create(url.trim()) }.getOrNull() ?: return false
            if (!uri.scheme.equals("https", ignoreCase = true)) return false
            val host = uri.host?.lowercase() ?: return false
            // Matching the exact host or a dot-prefixed suffix accepts subdomains such as
            // x.discord.com but rejects a host like notdiscord.com.
            return DISCORD_HOSTS.any { host == it || host.endsWith(".$it") }
        }

        private val DISCORD_HOSTS = listOf("discord.com", "discordapp.com")

        /** Builds a single-embed Discord webhook payload. No mentions, ever. */
        fun embedPayload(
            title: String,
            description: String,
            colour: Int,
            fields: List<Pair<String, String>> = emptyList(),
        ): JsonObject {
            val payload = JsonObject()
            // parse: [] ensures Discord renders any mention-shaped text literally.
            payload.add("allowed_mentions", JsonObject().apply { add("parse", JsonArray()) })
            val embed = JsonObject()
            // take cuts text to a fixed character cap, so an oversized title, description or field
            // is truncated instead of being sent whole; only the first 25 pairs become fields.
            embed.addProperty("title", title.take(256))
            embed.addProperty("description", description.take(4096))
            embed.addProperty("color", colour)
            if (fields.isNotEmpty()) {
                val fieldArray = JsonArray()
                fields.take(25).forEach { (fieldName, fieldValue) ->
                    fieldArray.add(
                        JsonObject().apply {
                            addProperty("name", fieldName.take(256))
                            addProperty("value", fieldValue.take(1024))
                            addProperty("inline", true)
                        },
                    )
                }
                embed.add("fields", fieldArray)
            }
            payload.add("embeds", JsonArray().apply { add(embed) })
            return payload
        }
    }
}
