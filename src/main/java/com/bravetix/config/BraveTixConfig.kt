/*
 * Holds the server's tunable settings as an immutable data class, derives millisecond durations
 * and a webhook switch from them, and stores them as a JSON file. load writes a default file when
 * none exists; otherwise it parses the file through fromJson, which takes each missing or mistyped
 * key from a default instance and then clamps everything through sanitized. save writes
 * pretty-printed JSON to a sibling temp file and then moves it over the target.
 */
package com.bravetix.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.bravetix.BraveTix
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Server-side configuration. [sanitized] clamps every numeric setting into a valid range.
 */
data class BraveTixConfig(
    val listingExpiryHours: Int = 48,
    val maxActiveListingsPerPlayer: Int = 10,
    val matchConfirmTimeoutMinutes: Int = 10,
    val nativeTradeRequestExpirySeconds: Int = 60,
    val closedListingRetentionHours: Int = 72,
    val showTitleOnMatch: Boolean = true,
    val antiScamReminder: Boolean = true,
    val allowPcListings: Boolean = true,
    val discordWebhookUrl: String = "",
    val webhookOnNewListing: Boolean = true,
    val webhookOnMatch: Boolean = true,
) {
    /**
     * The Long literal forces Long arithmetic: 720 hours, the sanitized maximum, gives
     * 2_592_000_000 ms, which would overflow Int; 48 hours gives 172_800_000 ms.
     */
    val listingExpiryMillis: Long get() = listingExpiryHours * 3_600_000L
    /**
     * For example, 10 minutes gives 600_000 ms.
     */
    val matchConfirmTimeoutMillis: Long get() = matchConfirmTimeoutMinutes * 60_000L
    /**
     * The sanitized maximum of 2160 hours gives 7_776_000_000 ms, which fits only in a Long.
     */
    val closedListingRetentionMillis: Long get() = closedListingRetentionHours * 3_600_000L

    /**
     * A blank or whitespace-only URL turns webhooks off; the URL's format is not checked here.
     */
    val webhookEnabled: Boolean get() = discordWebhookUrl.isNotBlank()

    /** Clamps every numeric setting to a valid range and trims the webhook URL. */
    fun sanitized(): BraveTixConfig = copy(
        listingExpiryHours = listingExpiryHours.coerceIn(1, 720),
        maxActiveListingsPerPlayer = maxActiveListingsPerPlayer.coerceIn(1, 200),
        matchConfirmTimeoutMinutes = matchConfirmTimeoutMinutes.coerceIn(1, 24 * 60),
        nativeTradeRequestExpirySeconds = nativeTradeRequestExpirySeconds.coerceIn(10, 600),
        closedListingRetentionHours = closedListingRetentionHours.coerceIn(1, 90 * 24),
        discordWebhookUrl = discordWebhookUrl.trim(),
    )

    /**
     * The keys match the names that fromJson reads back, so a saved config round-trips; the
     * derived getters are not written.
     */
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("listingExpiryHours", listingExpiryHours)
        addProperty("maxActiveListingsPerPlayer", maxActiveListingsPerPlayer)
        addProperty("matchConfirmTimeoutMinutes", matchConfirmTimeoutMinutes)
        addProperty("nativeTradeRequestExpirySeconds", nativeTradeRequestExpirySeconds)
        addProperty("closedListingRetentionHours", closedListingRetentionHours)
        addProperty("showTitleOnMatch", showTitleOnMatch)
        addProperty("antiScamReminder", antiScamReminder)
        addProperty("allowPcListings", allowPcListings)
        addProperty("discordWebhookUrl", discordWebhookUrl)
        addProperty("webhookOnNewListing", webhookOnNewListing)
        addProperty("webhookOnMatch", webhookOnMatch)
    }

    companion object {
        /**
         * Pretty printing writes indented, multi-line JSON.
         */
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()

        fun fromJson(json: JsonObject): BraveTixConfig {
            val defaults = BraveTixConfig()
            // Each helper returns the default when the key is absent or when the Gson conversion
            // throws, for example on a JSON null or on "abc" where an int is expected, because
            // runCatching swallows the exception.
            fun int(key: String, default: Int) =
                runCatching { json[key]?.asInt }.getOrNull() ?: default
            fun bool(key: String, default: Boolean) =
                runCatching { json[key]?.asBoolean }.getOrNull() ?: default
            fun str(key: String, default: String) =
                runCatching { json[key]?.asString }.getOrNull() ?: default
            // Values that parse but fall out of range are clamped here, so listingExpiryHours 1000
            // becomes 720 and 0 becomes 1.
            return BraveTixConfig(
                listingExpiryHours = int("listingExpiryHours", defaults.listingExpiryHours),
                maxActiveListingsPerPlayer = int("maxActiveListingsPerPlayer", defaults.maxActiveListingsPerPlayer),
                matchConfirmTimeoutMinutes = int("matchConfirmTimeoutMinutes", defaults.matchConfirmTimeoutMinutes),
                nativeTradeRequestExpirySeconds = int("nativeTradeRequestExpirySeconds", defaults.nativeTradeRequestExpirySeconds),
                closedListingRetentionHours = int("closedListingRetentionHours", defaults.closedListingRetentionHours),
                showTitleOnMatch = bool("showTitleOnMatch", defaults.showTitleOnMatch),
                antiScamReminder = bool("antiScamReminder", defaults.antiScamReminder),
                allowPcListings = bool("allowPcListings", defaults.allowPcListings),
                discordWebhookUrl = str("discordWebhookUrl", defaults.discordWebhookUrl),
                webhookOnNewListing = bool("webhookOnNewListing", defaults.webhookOnNewListing),
                webhookOnMatch = bool("webhookOnMatch", defaults.webhookOnMatch),
            ).sanitized()
        }

        /**
         * Loads the config from [path], writing a default file if none exists. A file that can't be
         * read logs an error and falls back to defaults.
         */
        fun load(path: Path): BraveTixConfig {
            // A failed write of the default file is only logged as a warning, and the defaults are
            // still returned.
            if (!Files.exists(path)) {
                val default = BraveTixConfig()
                runCatching { save(path, default) }.onFailure {
                    BraveTix.LOGGER.warn("Could not write default config to {}", path, it)
                }
                return default
            }
            // An I/O error, malformed JSON, or a top-level value that is not an object
            // (asJsonObject throws) all end in getOrElse; a single bad key never reaches it,
            // because fromJson handles that key.
            return runCatching {
                Files.newBufferedReader(path).use { reader ->
                    fromJson(JsonParser.parseReader(reader).asJsonObject)
                }
            }.getOrElse { e ->
                BraveTix.LOGGER.error(
                    "Config at {} could not be read; falling back to defaults. Fix or delete the file.",
                    path,
                    e,
                )
                // The unreadable file is left as it is and is not overwritten with defaults.
                BraveTixConfig()
            }
        }

        fun save(path: Path, config: BraveTixConfig) {
            // parent is null for a bare file name; createDirectories does nothing if the
            // directories already exist.
            path.parent?.let { Files.createDirectories(it) }
            // For example, config.json is first written as config.json.tmp in the same directory.
            val temp = path.resolveSibling(path.fileName.toString() + ".tmp")
            Files.newBufferedWriter(temp).use { writer ->
                GSON.toJson(config.toJson(), writer)
            }
            // Because the target is replaced only after the temp file is fully written, a failure
            // during writing leaves the previous file in place.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
