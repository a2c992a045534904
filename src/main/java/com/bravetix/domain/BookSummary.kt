package com.bravetix.domain

/**
 * A point-in-time count of what the book is carrying, for status readouts.
 * The live [ExchangeBook] maps are never handed out; this is a plain value.
 */
data class BookSummary(
    val activeWants: Int,
    val activeHaves: Int,
    val pendingMatches: Int,
    val closedListings: Int,
    val totalTracked: Int,
)
