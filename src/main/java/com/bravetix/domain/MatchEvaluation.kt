package com.bravetix.domain

/**
 * The outcome of evaluating one [Listing] against another.
 *
 * A failure reason is present exactly when the evaluation did not match; the init check enforces
 * it. [score] is 0 when not matched.
 */
data class MatchEvaluation(
    val matched: Boolean,
    val failedOn: MatchCriterion? = null,
    val score: Int = 0,
) {
    init {
        // Both rules hold: a match has no reason and a rejection has one; copy() runs this check
        // as well.
        require(matched == (failedOn == null)) {
            "a MatchEvaluation must have a failure reason exactly when it did not match"
        }
    }

    companion object {
        /**
         * A rejection keeps the default score of 0.
         */
        fun rejected(criterion: MatchCriterion): MatchEvaluation =
            MatchEvaluation(matched = false, failedOn = criterion)

        /**
         * A match may still score 0; only [matched] tells the two apart.
         */
        fun matched(score: Int): MatchEvaluation =
            MatchEvaluation(matched = true, score = score)
    }
}
