package com.bravetix.domain

/**
 * Every listing has exactly one side; opposite pairs WANT with HAVE.
 */
enum class ListingSide {
    /** The player is looking for this Pokémon. */
    WANT,

    /** The player is offering this Pokémon. */
    HAVE;

    /** The side the listing is meant to match against. */
    val opposite: ListingSide get() = if (this == WANT) HAVE else WANT
}
