package com.bravetix.domain

/**
 * A normalized trade listing.
 */
data class Listing(
    val id: String,
    val playerUuid: String,
    val playerName: String,
    val side: ListingSide,
    val createdAt: Long,
    val expiresAt: Long,
    val status: ListingStatus = ListingStatus.ACTIVE,
    /** Set iff [side] == [ListingSide.WANT]. */
    val criteria: WantCriteria? = null,
    /** Set iff [side] == [ListingSide.HAVE]. */
    val offered: PokemonSnapshot? = null,
    val storageReference: String? = null,
    val seekingKey: String? = null,
    val seekingName: String? = null,
) {
    /**
     * Exactly one of criteria and offered is set, matching side; the speciesKey and speciesName
     * getters rely on this, so their offered!! cannot fail.
     */
    init {
        // A blank id is rejected before the side checks, so their messages always name a non-blank
        // id.
        require(id.isNotBlank()) { "listing id must not be blank" }
        when (side) {
            ListingSide.WANT -> {
                require(criteria != null) { "WANT listing $id must carry criteria" }
                require(offered == null) { "WANT listing $id must not carry an offered Pokemon" }
            }
            ListingSide.HAVE -> {
                require(offered != null) { "HAVE listing $id must carry an offered Pokemon" }
                require(criteria == null) { "HAVE listing $id must not carry want criteria" }
            }
        }
    }

    /** Species key from the want criteria, or else from the offered Pokémon. */
    val speciesKey: String
        get() = criteria?.speciesKey ?: offered!!.speciesKey

    /** Human-readable name, paired with [speciesKey] for display. */
    val speciesName: String
        get() = criteria?.speciesName ?: offered!!.speciesName

    /** Whether the listing is still eligible to match at [now]. */
    fun isActiveAt(now: Long): Boolean = status.isOpen && now < expiresAt

    /** Whether the expiry sweep should transition this listing at [now].*/
    fun isExpiredAt(now: Long): Boolean = status.isOpen && now >= expiresAt

    /**
     * copy goes through the constructor, so these init checks run again; every field but status,
     * including id and expiresAt, is kept.
     */
    fun withStatus(newStatus: ListingStatus): Listing = copy(status = newStatus)
}
