package com.bravetix.domain

/**
 * The complete state of the exchange: the tracked listings (open and closed)
 * plus the matches currently awaiting their owners.
 *
 * This class does no locking of its own; callers must serialise access.
 */
class ExchangeBook(private val ids: ShortIdGenerator = ShortIdGenerator()) {

    /**
     * Insertion order is kept. Re-putting an existing id replaces the value but keeps its original
     * position.
     */
    private val listings = LinkedHashMap<String, Listing>()
    private val pendingMatches = LinkedHashMap<String, PendingMatch>()

    /** Bumped on every mutation. */
    var revision: Long = 0L
        private set

    /**
     * Only ids currently in the map count as taken, so an id freed by pruning or match removal can
     * be issued again.
     */
    fun newListingId(): String = ids.generate { listings.containsKey(it) }
    fun newMatchId(): String = ids.generate { pendingMatches.containsKey(it) }

    // ---- listings ------------------------------------------------------------

    fun put(listing: Listing) {
        listings[listing.id] = listing
        revision++
    }

    /** Adopt persisted state wholesale, replacing everything currently held. */
    fun restore(loadedListings: Collection<Listing>, loadedMatches: Collection<PendingMatch>) {
        listings.clear()
        pendingMatches.clear()
        loadedListings.forEach { listings[it.id] = it }
        loadedMatches.forEach { pendingMatches[it.id] = it }
        // Revision keeps counting rather than resetting, so a restore always reads as a change.
        revision++
    }

    /**
     * Lookup ids are normalised first; stored keys are each object's own id as given to put.
     */
    fun listing(id: String): Listing? = listings[ShortIdGenerator.normalize(id)]

    fun allListings(): List<Listing> = listings.values.toList()

    fun activeListings(now: Long): List<Listing> = listings.values.filter { it.isActiveAt(now) }

    fun activeListings(side: ListingSide, now: Long): List<Listing> =
        listings.values.filter { it.side == side && it.isActiveAt(now) }

    fun listingsOf(playerUuid: String, activeOnly: Boolean, now: Long): List<Listing> =
        listings.values.filter {
            it.playerUuid == playerUuid && (!activeOnly || it.isActiveAt(now))
        }

    fun activeCountFor(playerUuid: String, now: Long): Int =
        listings.values.count { it.playerUuid == playerUuid && it.isActiveAt(now) }

    /** Active listings offering the Pokemon with this string UUID. */
    fun activeListingsForPokemon(pokemonUuid: String, now: Long): List<Listing> =
        listings.values.filter { it.isActiveAt(now) && it.offered?.pokemonUuid == pokemonUuid }

    /**
     * Move a listing into a terminal state. No-op (returns null) if it does not
     * exist or is already closed, so callers need not re-check.
     */
    fun close(id: String, status: ListingStatus): Listing? {
        val key = ShortIdGenerator.normalize(id)
        val listing = listings[key] ?: return null
        if (!listing.status.isOpen) return null
        val updated = listing.withStatus(status)
        listings[key] = updated
        // Closing a side must also end any match built on it, so no pending match ever points at a
        // closed listing. The single revision bump below covers both changes.
        dropMatchesReferencing(key)
        revision++
        return updated
    }

    /** Expire every listing whose clock has run out; returns the ones changed. */
    fun expireDueListings(now: Long): List<Listing> {
        val changed = listings.values.filter { it.isExpiredAt(now) }
        if (changed.isEmpty()) return emptyList()
        val out = ArrayList<Listing>(changed.size)
        for (listing in changed) {
            val updated = listing.withStatus(ListingStatus.EXPIRED)
            listings[listing.id] = updated
            dropMatchesReferencing(listing.id)
            out.add(updated)
        }
        // Bumped once for the whole batch, not once per listing.
        revision++
        return out
    }

    /**
     * Forget closed listings that finished long ago. Open listings are never
     * touched.
     *
     * @param retainMillis how long past its expiry a closed listing is kept.
     */
    fun pruneClosedListings(now: Long, retainMillis: Long): Int {
        // Closed listings are aged from expiresAt, not from when they closed. With expiresAt 1000
        // and retainMillis 500, the listing survives at now 1500 and is dropped at now 1600.
        // Collecting into a list before removing keeps the map from being changed mid-iteration.
        val doomed = listings.values.filter {
            !it.status.isOpen && now - it.expiresAt > retainMillis
        }
        doomed.forEach { listings.remove(it.id) }
        if (doomed.isNotEmpty()) revision++
        return doomed.size
    }

    // ---- matches -------------------------------------------------------------

    fun put(match: PendingMatch) {
        pendingMatches[match.id] = match
        revision++
    }

    fun match(id: String): PendingMatch? = pendingMatches[ShortIdGenerator.normalize(id)]

    fun allMatches(): List<PendingMatch> = pendingMatches.values.toList()

    fun activeMatches(now: Long): List<PendingMatch> =
        pendingMatches.values.filter { it.isActiveAt(now) }

    fun activeMatchesFor(playerUuid: String, now: Long): List<PendingMatch> =
        pendingMatches.values.filter { it.isActiveAt(now) && it.involves(playerUuid) }

    fun hasActiveMatchFor(wantListingId: String, haveListingId: String, now: Long): Boolean =
        pendingMatches.values.any {
            it.isActiveAt(now) &&
                it.wantListingId == wantListingId &&
                it.haveListingId == haveListingId
        }

    fun removeMatch(id: String): PendingMatch? {
        val removed = pendingMatches.remove(ShortIdGenerator.normalize(id))
        if (removed != null) revision++
        return removed
    }

    fun expireDueMatches(now: Long): List<PendingMatch> {
        // Copied out before removal for the same reason as in pruneClosedListings.
        val due = pendingMatches.values.filter { !it.isActiveAt(now) }
        if (due.isEmpty()) return emptyList()
        due.forEach { pendingMatches.remove(it.id) }
        revision++
        return due
    }

    /**
     * Callers bump revision themselves, so this does not.
     */
    private fun dropMatchesReferencing(listingId: String) {
        val affected = pendingMatches.values.filter {
            it.wantListingId == listingId || it.haveListingId == listingId
        }
        affected.forEach { pendingMatches.remove(it.id) }
    }

    /** A point-in-time count for status readouts. */
    fun summary(now: Long): BookSummary = BookSummary(
        activeWants = activeListings(ListingSide.WANT, now).size,
        activeHaves = activeListings(ListingSide.HAVE, now).size,
        pendingMatches = activeMatches(now).size,
        closedListings = listings.values.count { !it.status.isOpen },
        totalTracked = listings.size,
    )
}
