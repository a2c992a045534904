/*
 * Unit-tests the domain classes directly, with no server: MatchEngine's checks, scoring and
 * ranking, ExchangeBook's closing, expiry, pruning and id issue, ReputationLedger's leaderboard,
 * and SpeciesAliases' word handling. The want and have helpers fix the owners as alice and bob and
 * default to creation at 0 and expiry at 100. That way each test changes only the field it is
 * about. Times are plain numbers passed in as now, so expiry boundaries are checked to the exact
 * millisecond.
 */
package com.bravetix

import com.bravetix.domain.ExchangeBook
import com.bravetix.domain.Listing
import com.bravetix.domain.ListingSide
import com.bravetix.domain.ListingStatus
import com.bravetix.domain.MatchCriterion
import com.bravetix.domain.MatchEngine
import com.bravetix.domain.PendingMatch
import com.bravetix.domain.PokemonSnapshot
import com.bravetix.domain.ReputationLedger
import com.bravetix.domain.ShortIdGenerator
import com.bravetix.domain.SpeciesAliases
import com.bravetix.domain.StatId
import com.bravetix.domain.WantCriteria
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DomainRulesTest {
    /**
     * Every stat gets the same IV, and the id includes that IV, so snapshots with different IVs
     * have different ids.
     */
    private fun eevee(iv: Int = 31, shiny: Boolean = false) =
        PokemonSnapshot("p-$iv", "eevee", "Eevee", shiny, "timid", "Timid", StatId.entries.associateWith { iv }, 5)

    private fun want(criteria: WantCriteria, id: String = "W", player: String = "alice", createdAt: Long = 0, expiresAt: Long = 100) =
        Listing(id, player, player, ListingSide.WANT, createdAt, expiresAt, criteria = criteria)

    private fun have(offered: PokemonSnapshot = eevee(), id: String = "H", seeking: String? = null, createdAt: Long = 0, expiresAt: Long = 100) =
        Listing(id, "bob", "bob", ListingSide.HAVE, createdAt, expiresAt, offered = offered, seekingKey = seeking)

    private val anyEevee = WantCriteria("eevee", "Eevee")

    @Test
    fun `evaluate names the first requirement a pairing fails`() {
        fun failed(w: Listing, h: Listing, now: Long = 0) = MatchEngine.evaluate(w, h, now).failedOn
        assertEquals(MatchCriterion.SAME_SIDE, failed(want(anyEevee), want(anyEevee, player = "bob")))
        // Swapped sides are also reported as SAME_SIDE, so evaluate expects the WANT first and the
        // HAVE second.
        assertEquals(MatchCriterion.SAME_SIDE, failed(have(), want(anyEevee)))
        // Both listings belong to bob.
        assertEquals(MatchCriterion.SAME_PLAYER, failed(want(anyEevee, player = "bob"), have()))
        // now equals the expiry of 100, so a listing stops being active at the exact instant it
        // expires.
        assertEquals(MatchCriterion.NOT_ACTIVE, failed(want(anyEevee), have(), now = 100))
        assertEquals(MatchCriterion.SPECIES, failed(want(WantCriteria("abra", "Abra")), have()))
        assertEquals(MatchCriterion.SHINY, failed(want(anyEevee.copy(requireShiny = true)), have()))
        assertEquals(MatchCriterion.NATURE, failed(want(anyEevee.copy(natureKey = "bold")), have()))
        assertEquals(MatchCriterion.IVS, failed(want(anyEevee.copy(minIvs = 30)), have(eevee(iv = 29))))
        // With every IV at 29, a floor of 29 passes and 30 fails, so the floor is inclusive.
        assertNull(failed(want(anyEevee.copy(minIvs = 29)), have(eevee(iv = 29))))
        assertEquals(MatchCriterion.RECIPROCAL, failed(want(anyEevee.copy(offeringKey = "abra")), have(seeking = "zubat")))
        // The have seeks zubat, but the want names no offering, so the reciprocal check does not
        // apply.
        assertNull(failed(want(anyEevee), have(seeking = "zubat")))
    }

    @Test
    fun `score weighs the IV floor and rewards only the requirements made`() {
        // With no shiny, nature, IV floor or offering requirement, the score is 93. The demanding
        // want below meets all four requirements and totals 178, so only the requirements actually
        // made add to the score.
        assertEquals(62 + 31, MatchEngine.evaluateCriteria(anyEevee.copy(requireShiny = false), eevee()).score)
        val demanding = anyEevee.copy(requireShiny = true, natureKey = "timid", minIvs = 20, offeringKey = "abra")
        assertEquals(93 + 40 + 15 + 10 + 20, MatchEngine.evaluateCriteria(demanding, eevee(shiny = true), "abra").score)
    }

    @Test
    fun `candidates come best score first, then the older pairing, then by have id`() {
        // The want is created at 5, so NEWER at 9 makes a younger pairing than the listings
        // created at 0.
        val wanted = want(anyEevee, createdAt = 5)
        // LOW scores lower for its IVs of 10, A and B tie on everything but id, and GONE has
        // expired by now = 2.
        val pool = listOf(
            have(eevee(iv = 10), id = "LOW"),
            have(eevee(), id = "NEWER", createdAt = 9),
            have(eevee(), id = "B"),
            have(eevee(), id = "A"),
            have(eevee(), id = "GONE", expiresAt = 1),
        )
        // A comes before B only by id. NEWER follows them as the younger pairing despite its equal
        // score. LOW is last although it is old, because score ranks first. GONE is left out.
        assertEquals(listOf("A", "B", "NEWER", "LOW"), MatchEngine.findMatches(wanted, pool, now = 2).map { it.have.id })
        // A want that has itself expired gets no candidates at all.
        assertTrue(MatchEngine.findMatches(want(anyEevee, expiresAt = 1), pool, now = 2).isEmpty())
    }

    @Test
    fun `closing a listing ends its matches, and only once`() {
        val book = ExchangeBook()
        book.put(want(anyEevee))
        book.put(have())
        book.put(PendingMatch("M", "W", "H", "alice", "bob", 0, 100))
        // Closing by "w" finds listing "W", so ids are matched regardless of case. Closing also
        // drops match M, which points at W.
        assertEquals(ListingStatus.CANCELLED, book.close("w", ListingStatus.CANCELLED)?.status)
        assertTrue(book.allMatches().isEmpty())
        // The listing is already closed, so a second close returns null and does not change its
        // status to EXPIRED.
        assertNull(book.close("W", ListingStatus.EXPIRED))
    }

    @Test
    fun `listings and matches expire at their expiry, and closed listings are pruned after retention`() {
        val book = ExchangeBook()
        book.put(want(anyEevee, expiresAt = 1000))
        book.put(PendingMatch("M", "W", "H", "alice", "bob", 0, 500))
        // Nothing is due one millisecond before either expiry.
        assertTrue(book.expireDueListings(999).isEmpty() && book.expireDueMatches(499).isEmpty())
        assertEquals(listOf("M"), book.expireDueMatches(500).map { it.id })
        // The want expires at 1000. With a retention of 500, it survives the prune at 1500 and is
        // removed at 1501, so the retention bound is inclusive.
        assertEquals(ListingStatus.EXPIRED, book.expireDueListings(1000).single().status)
        // H is active with a far expiry, so pruning must leave it alone.
        book.put(have(expiresAt = 100_000))
        assertEquals(0, book.pruneClosedListings(now = 1500, retainMillis = 500))
        assertEquals(1, book.pruneClosedListings(now = 1501, retainMillis = 500))
        assertEquals(listOf("H"), book.allListings().map { it.id })
    }

    @Test
    fun `ids widen after eight collisions, and an id freed by pruning is issued again`() {
        // nextBits always returns 0, so every draw repeats and each new short id collides with the
        // last one issued.
        val zeros = object : Random() {
            override fun nextBits(bitCount: Int) = 0
        }
        val book = ExchangeBook(ShortIdGenerator(zeros))
        val first = book.newListingId()
        assertEquals("22222", first)
        // The id stays taken even though its listing has expired, so the next request collides and
        // gets a six-character id.
        book.put(want(anyEevee, id = first, expiresAt = 0).withStatus(ListingStatus.EXPIRED))
        assertEquals("222222", book.newListingId())
        // The expired listing is older than the one-millisecond retention, so pruning removes it
        // and frees its id.
        book.pruneClosedListings(now = 10, retainMillis = 1)
        assertEquals("22222", book.newListingId())
    }

    @Test
    fun `the leaderboard ranks by completed trades, then name, and leaves out players without trades`() {
        val ledger = ReputationLedger()
        // This gives bob and alice two trades each and carl one.
        listOf("bob", "bob", "alice", "alice", "carl").forEach { ledger.recordCompletedTrade(it, it.replaceFirstChar(Char::uppercase), 0) }
        ledger.markAntiScamReminderSeen("dave", "Dave")
        // The tie at two trades is broken by name, so Alice comes before Bob.
        assertEquals(listOf("Alice", "Bob"), ledger.leaderboard(2).map { it.playerName })
        // Dave only saw the reminder and has no trades, so the ten-place board holds just Alice,
        // Bob and Carl.
        assertEquals(3, ledger.leaderboard(10).size)
    }

    @Test
    fun `species words are normalised, aliased and stripped of a regional prefix`() {
        // normalize lowercases, strips accents, turns the female sign into f and drops punctuation
        // and spaces. A word of only punctuation normalises to nothing.
        assertEquals(listOf("flabebe", "nidoranf", "farfetchd", ""), listOf("Flabébé", "Nidoran ♀", "Farfetch'd", "!!").map(SpeciesAliases::normalize))
        // canonicalize maps the alias "Zard!" to charizard and leaves a plain species name as it
        // is.
        assertEquals(listOf("charizard", "pikachu"), listOf("Zard!", "Pikachu").map(SpeciesAliases::canonicalize))
        assertEquals("rattata", SpeciesAliases.stripRegionalPrefix("Alolan Rattata"))
        // "alolan" leaves too short a remainder, so the shorter "alola" is tried.
        assertEquals("nab", SpeciesAliases.stripRegionalPrefix("alolanab"))
        // A bare prefix, or a word with no prefix, returns null.
        assertNull(SpeciesAliases.stripRegionalPrefix("alolan"))
        assertNull(SpeciesAliases.stripRegionalPrefix("eevee"))
    }
}
