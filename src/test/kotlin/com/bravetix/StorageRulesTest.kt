/*
 * Exercises ExchangeStorage and the config loader directly in a fresh temporary directory, without
 * the host. Each test writes files first and reads them back through loaded(). The cases cover a
 * full round trip, a corrupt file, and rows with bad or missing fields. They also cover config
 * values that are out of range, of the wrong type, or in a file that cannot be read.
 */
package com.bravetix

import com.bravetix.config.BraveTixConfig
import com.bravetix.domain.ExchangeBook
import com.bravetix.domain.Listing
import com.bravetix.domain.ListingSide
import com.bravetix.domain.ListingStatus
import com.bravetix.domain.PendingMatch
import com.bravetix.domain.PokemonSnapshot
import com.bravetix.domain.ReputationLedger
import com.bravetix.domain.StatId
import com.bravetix.domain.WantCriteria
import com.bravetix.store.ExchangeStorage
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** ExchangeStorage and BraveTixConfig files. */
class StorageRulesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Destructuring inside also hands the new empty book and ledger to loadInto, which fills them
     * in place; the same pair is returned.
     */
    private fun loaded(): Pair<ExchangeBook, ReputationLedger> =
        (ExchangeBook() to ReputationLedger()).also { (book, ledger) -> ExchangeStorage(dir).loadInto(book, ledger) }

    @Test
    fun `every field survives a save and a load`() {
        val book = ExchangeBook()
        // Every criteria field is set, including minIvs and the nature and offering keys, so a
        // field missing from the saved JSON breaks the equality below.
        val criteria = WantCriteria("eevee", "Eevee", requireShiny = false, minIvs = 20, natureKey = "timid", natureName = "Timid", offeringKey = "abra", offeringName = "Abra")
        // IVs are 1 to 6 in stat order (ordinal + 1), so a save that swapped stats would no longer
        // compare equal.
        val offered = PokemonSnapshot("uuid-1", "abra", "Abra", true, "bold", "Bold", StatId.entries.associateWith { it.ordinal + 1 }, 33, "Zippy", "FEMALE")
        // A non-default status, EXPIRED, checks that status is stored rather than reset on load.
        book.put(Listing("W", "alice", "Alice", ListingSide.WANT, 1, 2, ListingStatus.EXPIRED, criteria = criteria))
        // storageReference pc:1:2 and the seeking fields are set only on the HAVE listing.
        book.put(Listing("H", "bob", "Bob", ListingSide.HAVE, 3, 4, offered = offered, storageReference = "pc:1:2", seekingKey = "eevee", seekingName = "Eevee"))
        book.put(PendingMatch("M", "W", "H", "alice", "bob", 5, 6, 77))
        val ledger = ReputationLedger()
        // Both ledger calls target alice, so one entry has to carry both changes through the save.
        ledger.recordCompletedTrade("alice", "Alice", 9)
        ledger.markAntiScamReminderSeen("alice", "Alice")
        ExchangeStorage(dir).apply { saveListings(book); saveReputation(ledger) }

        val (book2, ledger2) = loaded()
        assertEquals(book.allListings(), book2.allListings())
        assertEquals(book.allMatches(), book2.allMatches())
        assertEquals(ledger.all(), ledger2.all())
    }

    @Test
    fun `an unreadable file is moved aside and the book starts empty`() {
        // Text that is not valid JSON.
        Files.writeString(dir.resolve("listings.json"), "{ not json")
        assertTrue(loaded().first.allListings().isEmpty())
        // The file is renamed to listings.json.corrupt with its text untouched, so the data is
        // kept even though the book starts empty.
        assertFalse(Files.exists(dir.resolve("listings.json")))
        assertEquals("{ not json", Files.readString(dir.resolve("listings.json.corrupt")))
    }

    @Test
    fun `bad rows are skipped and a match missing a leg is dropped`() {
        // Status "ODD" is unknown, and playerName and speciesName are absent. The asserts show the
        // row loads as ACTIVE, named "?", with the species key as its name.
        val want = """{"id":"W","playerUuid":"a","side":"WANT","createdAt":0,"expiresAt":9,"status":"ODD","criteria":{"speciesKey":"eevee"}}"""
        // An IV that is not a number and no level at all; the offer loads with lowestIv 0 and
        // level 1.
        val have = """{"id":"H","playerUuid":"b","side":"HAVE","createdAt":0,"expiresAt":9,"offered":{"pokemonUuid":"u","speciesKey":"abra","ivs":{"HP":"x"}}}"""
        // SIDEWAYS is not a listing side, so the whole row is skipped.
        val bad = """{"id":"X","playerUuid":"b","side":"SIDEWAYS","createdAt":0,"expiresAt":9}"""
        // Every match uses W as its want leg; only the have leg varies.
        fun match(id: String, haveId: String) = """{"id":"$id","wantListingId":"W","haveListingId":"$haveId","wantPlayerUuid":"a","havePlayerUuid":"b","createdAt":0,"expiresAt":9}"""
        // M2 points at X, the skipped row, so it lacks a leg and is dropped, while M1 stays.
        Files.writeString(dir.resolve("listings.json"), """{"listings":[$want,$bad,$have],"pendingMatches":[${match("M1", "H")},${match("M2", "X")}]}""")
        // The first player row has no playerUuid and is skipped; the second has only a uuid and is
        // kept.
        Files.writeString(dir.resolve("reputation.json"), """{"players":[{"playerName":"nobody"},{"playerUuid":"a"}]}""")

        val (book, ledger) = loaded()
        // The order follows the file, with the bad row left out.
        assertEquals(listOf("W", "H"), book.allListings().map { it.id })
        val w = book.listing("W")!!
        assertEquals(listOf(ListingStatus.ACTIVE, "?", "eevee"), listOf(w.status, w.playerName, w.speciesName))
        assertEquals(listOf(0, 1), book.listing("H")!!.offered!!.let { listOf(it.lowestIv, it.level) })
        assertEquals(listOf("M1"), book.allMatches().map { it.id })
        assertEquals(listOf("a"), ledger.all().map { it.playerUuid })
    }

    @Test
    fun `config values are clamped, and wrong types or missing keys fall back to defaults`() {
        // Expiry 0 and 999 listings are out of range, the expiry seconds are a string,
        // showTitleOnMatch is an object, and the URL is padded with spaces.
        val json = JsonParser.parseString(
            """{"listingExpiryHours":0,"maxActiveListingsPerPlayer":999,"nativeTradeRequestExpirySeconds":"soon",
               "closedListingRetentionHours":99999,"showTitleOnMatch":{},"discordWebhookUrl":"  https://discord.com/x  "}""",
        ).asJsonObject
        // 0 hours is raised to 1, 999 is cut to 200, and 99999 retention hours are cut to 2160 (90
        // days of 24 hours). The two fields of the wrong type keep their defaults, and the URL is
        // trimmed.
        val expected = BraveTixConfig(listingExpiryHours = 1, maxActiveListingsPerPlayer = 200, closedListingRetentionHours = 2160, discordWebhookUrl = "https://discord.com/x")
        assertEquals(expected, BraveTixConfig.fromJson(json))
    }

    @Test
    fun `a config file that can't be read gives defaults and is left as it is`() {
        val file = dir.resolve("bravetix.json")
        // One file has broken syntax and the other has an array, not an object, at the top level;
        // both give defaults.
        for (text in listOf("{ broken", "[1, 2]")) {
            Files.writeString(file, text)
            assertEquals(BraveTixConfig(), BraveTixConfig.load(file))
            // load leaves a file it could not read exactly as it was.
            assertEquals(text, Files.readString(file))
        }
    }
}
