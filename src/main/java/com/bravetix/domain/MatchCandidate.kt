package com.bravetix.domain

/**
 * A scored candidate pairing of a specific WANT listing with a specific HAVE listing.
 */
data class MatchCandidate(
    val want: Listing,
    val have: Listing,
    val score: Int,
) {
    /**
     * Catches swapped arguments: want must be a WANT listing and have a HAVE one.
     */
    init {
        require(want.side == ListingSide.WANT) { "want side mismatch on listing ${want.id}" }
        require(have.side == ListingSide.HAVE) { "have side mismatch on listing ${have.id}" }
    }
}
