package com.bravetix.domain

/**
 * A *proposed* connection between a `want` and a `have` listing, active until [expiresAt].
 */
data class PendingMatch(
    val id: String,
    val wantListingId: String,
    val haveListingId: String,
    /** The player who had listed the `want`. */
    val wantPlayerUuid: String,
    /** The player who listed the `have` — the one who holds the Pokemon. */
    val havePlayerUuid: String,
    val createdAt: Long,
    val expiresAt: Long,
    /** What the engine scored this pairing. */
    val score: Int = 0,
) {
    /**
     * Whether this match can still be accepted. At exactly `expiresAt` a match is already dead.
     */
    fun isActiveAt(now: Long): Boolean = now < expiresAt

    fun involves(playerUuid: String): Boolean =
        playerUuid == wantPlayerUuid || playerUuid == havePlayerUuid

    /** The other party, as seen from [playerUuid]'s side; null if they are not in this match. */
    fun counterpartOf(playerUuid: String): String? = when (playerUuid) {
        // If both uuids are equal, this first branch wins and the player is their own counterpart.
        wantPlayerUuid -> havePlayerUuid
        havePlayerUuid -> wantPlayerUuid
        else -> null
    }

    /** The id of [playerUuid]'s own side of the pairing; null if they are not in this match. */
    fun listingIdFor(playerUuid: String): String? = when (playerUuid) {
        // As in counterpartOf, equal uuids resolve to the want listing.
        wantPlayerUuid -> wantListingId
        havePlayerUuid -> haveListingId
        else -> null
    }
}
