/*
 * Converts the exchange's listings, pending matches and per-player reputation to and from two JSON
 * files in one directory, field by field. Loading parses a file into a `JsonObject` and turns each
 * array row into a domain object on its own, so a bad row is logged and dropped without losing the
 * rest. The surviving lists are then handed to the book's or ledger's `restore`. Saving walks the
 * book's listings and matches, or the ledger's records, and builds a fresh tree stamped with a
 * schema version and time. That tree is written through `writeJson`. Each reader must use the same
 * property names as its writer; optional fields are left out when null and get defaults on read.
 */
package com.bravetix.store

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.bravetix.BraveTix
import com.bravetix.domain.ExchangeBook
import com.bravetix.domain.Listing
import com.bravetix.domain.ListingSide
import com.bravetix.domain.ListingStatus
import com.bravetix.domain.PendingMatch
import com.bravetix.domain.PokemonSnapshot
import com.bravetix.domain.ReputationLedger
import com.bravetix.domain.ReputationRecord
import com.bravetix.domain.StatId
import com.bravetix.domain.WantCriteria
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Handwritten JSON persistence built on Gson's `JsonObject` tree. Every field is read and written
 * explicitly.
 *
 * Writes go to a `.tmp` sibling first and are then moved over the target (atomically where the file
 * system allows it). Reads are defensive: a missing file is skipped; a file that cannot be parsed is
 * moved aside as `*.corrupt`, logged, and skipped.
 */
class ExchangeStorage(private val directory: Path) {

    /**
     * This one file holds both listings and pending matches, so that at load time each match can
     * be checked against the listing ids read beside it.
     */
    private val listingsFile = directory.resolve("listings.json")
    private val reputationFile = directory.resolve("reputation.json")

    /** Load both files into the live structures. */
    fun loadInto(book: ExchangeBook, ledger: ReputationLedger) {
        // The two loads do not depend on each other, so a corrupt listings file still lets
        // reputation load.
        loadListings(book)
        loadReputation(ledger)
    }

    private fun loadListings(book: ExchangeBook) {
        // A null from `readJson` means the file was missing or unparseable; `restore` is then not
        // called and the book keeps whatever it already held.
        val root = readJson(listingsFile) ?: return
        val listings = ArrayList<Listing>()
        // If the "listings" array is absent, the list stays empty and `restore` is still called
        // with it. A row with a missing required key or an unknown enum name throws inside
        // `runCatching` and is skipped.
        root.getAsJsonArray("listings")?.forEach { element ->
            runCatching { readListing(element.asJsonObject) }
                .onSuccess(listings::add)
                .onFailure { BraveTix.LOGGER.warn("Skipping unreadable listing row", it) }
        }
        val matches = ArrayList<PendingMatch>()
        root.getAsJsonArray("pendingMatches")?.forEach { element ->
            runCatching { readMatch(element.asJsonObject) }
                .onSuccess(matches::add)
                .onFailure { BraveTix.LOGGER.warn("Skipping unreadable pending match row", it) }
        }
        // Only keep matches whose both legs survived loading.
        val ids = listings.mapTo(HashSet()) { it.id }
        // If listing L2 was skipped as unreadable, a match pointing at L1 and L2 is dropped even
        // though its own row parsed. The count logged below counts only the matches kept.
        val validMatches = matches.filter { it.wantListingId in ids && it.haveListingId in ids }
        book.restore(listings, validMatches)
        BraveTix.LOGGER.info(
            "Loaded {} listings and {} pending matches from {}", listings.size, validMatches.size, listingsFile.fileName
        )
    }

    private fun loadReputation(ledger: ReputationLedger) {
        val root = readJson(reputationFile) ?: return
        val records = ArrayList<ReputationRecord>()
        root.getAsJsonArray("players")?.forEach { element ->
            runCatching { readReputation(element.asJsonObject) }
                .onSuccess(records::add)
                .onFailure { BraveTix.LOGGER.warn("Skipping unreadable reputation row", it) }
        }
        ledger.restore(records)
        BraveTix.LOGGER.info("Loaded reputation for {} players", records.size)
    }

    /**
     * The root must be a JSON object; a top-level array also counts as a parse failure, because
     * `asJsonObject` throws.
     */
    private fun readJson(path: Path): JsonObject? {
        if (!Files.exists(path)) return null
        return runCatching {
            Files.newBufferedReader(path).use { JsonParser.parseReader(it).asJsonObject }
        }.getOrElse { error ->
            val quarantine = path.resolveSibling(path.fileName.toString() + ".corrupt")
            // A failed move is ignored so loading goes on; the unparseable file then stays where
            // it is and is read again on the next load.
            runCatching { Files.move(path, quarantine, StandardCopyOption.REPLACE_EXISTING) }
            BraveTix.LOGGER.error("Could not parse {}; it has been moved aside to {} and an empty book will be used.", path.fileName, quarantine.fileName, error)
            null
        }
    }

    /** Persist the listing book and its pending matches. */
    fun saveListings(book: ExchangeBook) {
        val root = JsonObject()
        // `schemaVersion` is written here, but none of the readers check it.
        root.addProperty("schemaVersion", SCHEMA_VERSION)
        // `savedAt` is wall-clock milliseconds and is never read back.
        root.addProperty("savedAt", System.currentTimeMillis())
        val listings = JsonArray()
        book.allListings().forEach { listings.add(writeListing(it)) }
        root.add("listings", listings)
        val matches = JsonArray()
        book.allMatches().forEach { matches.add(writeMatch(it)) }
        root.add("pendingMatches", matches)
        // `writeJson` logs errors instead of throwing them, so a caller cannot tell a failed save
        // from one that worked.
        writeJson(listingsFile, root)
    }

    fun saveReputation(ledger: ReputationLedger) {
        val root = JsonObject()
        root.addProperty("schemaVersion", SCHEMA_VERSION)
        root.addProperty("savedAt", System.currentTimeMillis())
        val players = JsonArray()
        ledger.all().forEach { players.add(writeReputation(it)) }
        root.add("players", players)
        writeJson(reputationFile, root)
    }

    /**
     * Any failure is caught and logged here, from creating the directory through writing to moving
     * the file.
     */
    private fun writeJson(path: Path, root: JsonObject) {
        runCatching {
            Files.createDirectories(directory)
            // The temp file sits in the same directory as the target, so the final move never
            // leaves that directory.
            val tmp = path.resolveSibling(path.fileName.toString() + ".tmp")
            Files.newBufferedWriter(tmp).use { writer -> GSON.toJson(root, writer) }
            // If `ATOMIC_MOVE` is refused, `recoverCatching` retries with a plain replace. If that
            // fails as well, `getOrThrow` rethrows so the outer `onFailure` logs it, and the
            // `.tmp` file stays on disk.
            runCatching { Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
                .recoverCatching { Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING) }
                .getOrThrow()
        }.onFailure { BraveTix.LOGGER.error("Failed to save {}", path.fileName, it) }
    }

    /**
     * Required fields such as id, side and the timestamps are always written. Nullable fields are
     * added only when present, which is why `readListing` reads them with `?.`.
     */
    private fun writeListing(listing: Listing): JsonObject {
        val o = JsonObject()
        o.addProperty("id", listing.id)
        o.addProperty("playerUuid", listing.playerUuid)
        o.addProperty("playerName", listing.playerName)
        // Enums are stored by name. After renaming a constant, old rows fail on `side` and fall
        // back to `ACTIVE` on `status`.
        o.addProperty("side", listing.side.name)
        o.addProperty("createdAt", listing.createdAt)
        o.addProperty("expiresAt", listing.expiresAt)
        o.addProperty("status", listing.status.name)
        listing.storageReference?.let { o.addProperty("storageReference", it) }
        listing.seekingKey?.let { o.addProperty("seekingKey", it) }
        listing.seekingName?.let { o.addProperty("seekingName", it) }
        listing.criteria?.let { c ->
            val co = JsonObject()
            co.addProperty("speciesKey", c.speciesKey)
            co.addProperty("speciesName", c.speciesName)
            c.requireShiny?.let { co.addProperty("requireShiny", it) }
            c.minIvs?.let { co.addProperty("minIvs", it) }
            c.natureKey?.let { co.addProperty("natureKey", it) }
            c.natureName?.let { co.addProperty("natureName", it) }
            c.offeringKey?.let { co.addProperty("offeringKey", it) }
            c.offeringName?.let { co.addProperty("offeringName", it) }
            o.add("criteria", co)
        }
        listing.offered?.let { p ->
            val po = JsonObject()
            po.addProperty("pokemonUuid", p.pokemonUuid)
            po.addProperty("speciesKey", p.speciesKey)
            po.addProperty("speciesName", p.speciesName)
            po.addProperty("shiny", p.shiny)
            p.natureKey?.let { po.addProperty("natureKey", it) }
            p.natureName?.let { po.addProperty("natureName", it) }
            po.addProperty("level", p.level)
            p.nickname?.let { po.addProperty("nickname", it) }
            p.gender?.let { po.addProperty("gender", it) }
            val ivs = JsonObject()
            // Each `StatId` constant becomes one key, named after the enum, so every "ivs" object
            // has exactly one entry per stat.
            StatId.entries.forEach { ivs.addProperty(it.name, p.iv(it)) }
            po.add("ivs", ivs)
            o.add("offered", po)
        }
        return o
    }

    private fun readListing(o: JsonObject): Listing {
        // `side` has no fallback: a missing or unknown value throws, and the caller skips the
        // whole row.
        val side = ListingSide.valueOf(o["side"].asString)
        // `speciesName` falls back to `speciesKey` when absent; `speciesKey` itself is required.
        val criteria = o.getAsJsonObject("criteria")?.let { c ->
            WantCriteria(
                speciesKey = c["speciesKey"].asString,
                speciesName = c["speciesName"]?.asString ?: c["speciesKey"].asString,
                requireShiny = c["requireShiny"]?.asBoolean,
                minIvs = c["minIvs"]?.asInt,
                natureKey = c["natureKey"]?.asString,
                natureName = c["natureName"]?.asString,
                offeringKey = c["offeringKey"]?.asString,
                offeringName = c["offeringName"]?.asString
            )
        }
        val offered = o.getAsJsonObject("offered")?.let { p ->
            val ivObj = p.getAsJsonObject("ivs")
            // Each IV falls back to 0 on its own when the "ivs" object, the stat key or a numeric
            // value is missing. For example `{"HP":"x"}` throws `NumberFormatException`, which is
            // caught, so HP reads as 0. Stats added to `StatId` later read as 0 from older files.
            val ivMap = StatId.entries.associateWith { stat -> runCatching { ivObj?.get(stat.name)?.asInt ?: 0 }.getOrDefault(0) }
            // A missing shiny flag reads as false and a missing level reads as 1.
            PokemonSnapshot(
                pokemonUuid = p["pokemonUuid"].asString,
                speciesKey = p["speciesKey"].asString,
                speciesName = p["speciesName"]?.asString ?: p["speciesKey"].asString,
                shiny = p["shiny"]?.asBoolean ?: false,
                natureKey = p["natureKey"]?.asString,
                natureName = p["natureName"]?.asString,
                ivs = ivMap,
                level = p["level"]?.asInt ?: 1,
                nickname = p["nickname"]?.asString,
                gender = p["gender"]?.asString
            )
        }
        // id, playerUuid, createdAt and expiresAt are required here. `playerName` defaults to "?",
        // and `status` falls back to `ACTIVE` when missing or unrecognised.
        return Listing(
            id = o["id"].asString,
            playerUuid = o["playerUuid"].asString,
            playerName = o["playerName"]?.asString ?: "?",
            side = side,
            createdAt = o["createdAt"].asLong,
            expiresAt = o["expiresAt"].asLong,
            status = runCatching { ListingStatus.valueOf(o["status"].asString) }.getOrDefault(ListingStatus.ACTIVE),
            criteria = criteria,
            offered = offered,
            storageReference = o["storageReference"]?.asString,
            seekingKey = o["seekingKey"]?.asString,
            seekingName = o["seekingName"]?.asString
        )
    }

    /**
     * Every field is written; `readMatch` treats all of them except `score` as required.
     */
    private fun writeMatch(match: PendingMatch): JsonObject {
        val o = JsonObject()
        o.addProperty("id", match.id)
        o.addProperty("wantListingId", match.wantListingId)
        o.addProperty("haveListingId", match.haveListingId)
        o.addProperty("wantPlayerUuid", match.wantPlayerUuid)
        o.addProperty("havePlayerUuid", match.havePlayerUuid)
        o.addProperty("createdAt", match.createdAt)
        o.addProperty("expiresAt", match.expiresAt)
        o.addProperty("score", match.score)
        return o
    }

    /**
     * Only `score` has a default (0); any other missing field throws and the caller skips the row.
     */
    private fun readMatch(o: JsonObject): PendingMatch = PendingMatch(
        id = o["id"].asString,
        wantListingId = o["wantListingId"].asString,
        haveListingId = o["haveListingId"].asString,
        wantPlayerUuid = o["wantPlayerUuid"].asString,
        havePlayerUuid = o["havePlayerUuid"].asString,
        createdAt = o["createdAt"].asLong,
        expiresAt = o["expiresAt"].asLong,
        score = o["score"]?.asInt ?: 0
    )

    /**
     * `lastTradeAt` is left out when null, so `readReputation` finds it absent and restores null.
     */
    private fun writeReputation(record: ReputationRecord): JsonObject {
        val o = JsonObject()
        o.addProperty("playerUuid", record.playerUuid)
        o.addProperty("playerName", record.playerName)
        o.addProperty("completedTrades", record.completedTrades)
        record.lastTradeAt?.let { o.addProperty("lastTradeAt", it) }
        o.addProperty("antiScamReminderSeen", record.antiScamReminderSeen)
        return o
    }

    /**
     * Only `playerUuid` is required. The trade count defaults to 0, the name to "?" and the
     * reminder flag to false.
     */
    private fun readReputation(o: JsonObject): ReputationRecord = ReputationRecord(
        playerUuid = o["playerUuid"].asString,
        playerName = o["playerName"]?.asString ?: "?",
        completedTrades = o["completedTrades"]?.asInt ?: 0,
        lastTradeAt = o["lastTradeAt"]?.asLong,
        antiScamReminderSeen = o["antiScamReminderSeen"]?.asBoolean ?: false
    )

    companion object {
        // This value is stamped into both files.
        const val SCHEMA_VERSION: Int = 1
        // A single shared pretty-printing instance serves every write, which keeps the saved files
        // readable by hand.
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()
    }
}
