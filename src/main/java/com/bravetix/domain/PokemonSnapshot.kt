package com.bravetix.domain

/**
 * Everything about a Pokemon captured for a trade offer.
 *
 * Stat keys are normalized to the six elements of [StatId].
 */
data class PokemonSnapshot(
    val pokemonUuid: String,
    val speciesKey: String,
    val speciesName: String,
    val shiny: Boolean,
    val natureKey: String?,
    val natureName: String?,
    /** Stats missing from the map read as 0 through [iv]. */
    val ivs: Map<StatId, Int>,
    val level: Int,
    val nickname: String? = null,
    val gender: String? = null,
) {
    fun iv(stat: StatId): Int = ivs[stat] ?: 0

    /**
     * Stats absent from the map count as 0, so a partial map always yields 0 here.
     */
    val lowestIv: Int get() = StatId.entries.minOf { iv(it) }
    val ivTotal: Int get() = StatId.entries.sumOf { iv(it) }

    /**
     * Values follow StatId.entries order, so the output is stable, e.g. "31/31/31/31/31/0".
     */
    fun ivSpread(): String = StatId.entries.joinToString("/") { iv(it).toString() }
}
