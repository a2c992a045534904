package com.bravetix.domain

import kotlin.math.max

/**
 * Matches `want` listings against `have` listings of the opposite side and ranks the results.
 *
 * When both the want's offering key and the have's seeking key are set, they must agree for the
 * pairing to match.
 */
object MatchEngine {

    /** Weight for each satisfied requirement, added on top of the offered Pokemon's base competence. */
    const val SHINY_REQUEST_FULFILLED = 40
    const val NATURE_REQUEST_FULFILLED = 15
    const val IV_REQUEST_FULFILLED = 10

    /**
     * Bonus when the `have` seeks exactly what the `want` offers in return.
     */
    const val RECIPROCAL_AGREEMENT = 20

    /**
     * Evaluates a pairing of two listings of opposite [ListingSide]s. Expiry is checked *here*, not
     * left to the caller. `want` must be the WANT side and `have` its complement; this checks it
     * rather than trusting it.
     */
    fun evaluate(want: Listing, have: Listing, now: Long): MatchEvaluation {
        // A want against a want, or a have against a have, can never pair.
        if (want.side == have.side) return MatchEvaluation.rejected(MatchCriterion.SAME_SIDE)
        // Sides differ here, so this rejects swapped arguments where `want` is actually the HAVE
        // listing.
        if (want.side != ListingSide.WANT) return MatchEvaluation.rejected(MatchCriterion.SAME_SIDE)
        if (want.playerUuid == have.playerUuid) return MatchEvaluation.rejected(MatchCriterion.SAME_PLAYER)
        if (!want.isActiveAt(now) || !have.isActiveAt(now)) {
            return MatchEvaluation.rejected(MatchCriterion.NOT_ACTIVE)
        }
        // `!!` throws NullPointerException if the want has no criteria or the have has no offered
        // Pokemon.
        return evaluateCriteria(want.criteria!!, have.offered!!, have.seekingKey)
    }

    /**
     * The pure core: does [offered] fulfil [criteria], and how well? No expiry, no player checks.
     */
    fun evaluateCriteria(
        criteria: WantCriteria,
        offered: PokemonSnapshot,
        seekingKey: String? = null,
    ): MatchEvaluation {
        if (criteria.speciesKey != offered.speciesKey) {
            return MatchEvaluation.rejected(MatchCriterion.SPECIES)
        }
        criteria.requireShiny?.let { wanted ->
            if (wanted != offered.shiny) return MatchEvaluation.rejected(MatchCriterion.SHINY)
        }
        criteria.natureKey?.let { wanted ->
            if (wanted != offered.natureKey) return MatchEvaluation.rejected(MatchCriterion.NATURE)
        }
        // A lowest IV equal to the floor passes; only a strictly lower one rejects.
        criteria.minIvs?.let { floor ->
            if (offered.lowestIv < floor) return MatchEvaluation.rejected(MatchCriterion.IVS)
        }
        // A conditional want must deliver what it said it would give.
        val offering = criteria.offeringKey
        // The reciprocal rule applies only when both keys are set; if either is null, this check
        // passes.
        if (seekingKey != null && offering != null && seekingKey != offering) {
            return MatchEvaluation.rejected(MatchCriterion.RECIPROCAL)
        }
        return MatchEvaluation.matched(score(criteria, offered, seekingKey))
    }

    /**
     * The score of a match.
     *
     * Starts from the offered Pokemon's own competence (IV floor weighted 2x, IV total worth a
     * 1/6 share — so the floor dominates and the total breaks ties between equal floors), then adds
     * a bonus for each requirement the want *actually made*.
     *
     * Criteria the want left unset add nothing.
     */
    fun score(
        criteria: WantCriteria,
        offered: PokemonSnapshot,
        seekingKey: String? = null,
    ): Int {
        var score = 0
        // Base competence, e.g. lowestIv 31 and ivTotal 186 give 62 + 31 = 93; the division
        // truncates.
        score += offered.lowestIv * 2
        score += offered.ivTotal / 6

        // Only a shiny requirement earns this; requiring non-shiny adds nothing.
        if (criteria.requireShiny == true) score += SHINY_REQUEST_FULFILLED
        if (criteria.natureKey != null) score += NATURE_REQUEST_FULFILLED
        if (criteria.minIvs != null) score += IV_REQUEST_FULFILLED

        val offering = criteria.offeringKey
        // Callers in this file reach score only after evaluateCriteria found no mismatch, so equal
        // keys here mean the pairing is reciprocal.
        if (seekingKey != null && offering != null && seekingKey == offering) {
            score += RECIPROCAL_AGREEMENT
        }
        return score
    }

    /**
     * Finds the live counterparts of [listing] among [candidates], sorted by [CANDIDATE_ORDER].
     * An inactive [listing] has no matches.
     */
    fun findMatches(
        listing: Listing,
        candidates: Iterable<Listing>,
        now: Long,
    ): List<MatchCandidate> {
        // Candidates are still checked for activity inside evaluate.
        if (!listing.isActiveAt(now)) return emptyList()
        return candidates
            .filter { it.side == listing.side.opposite }
            .mapNotNull { other ->
                val want = if (listing.side == ListingSide.WANT) listing else other
                val have = if (listing.side == ListingSide.WANT) other else listing
                val evaluation = evaluate(want, have, now)
                // Rejected pairings are dropped, and their reason is not kept.
                if (evaluation.matched) MatchCandidate(want, have, evaluation.score) else null
            }
            .sortedWith(CANDIDATE_ORDER)
    }

    /**
     * The total order a match queue is shown in: highest score first, then the older pairing
     * (by the later of the two listings' creation times), then by `have` id and `want` id.
     */
    val CANDIDATE_ORDER: Comparator<MatchCandidate> =
        compareBy<MatchCandidate> { it.score }.reversed()
            .thenBy { max(it.want.createdAt, it.have.createdAt) }
            .thenBy { it.have.id }
            .thenBy { it.want.id }
}
