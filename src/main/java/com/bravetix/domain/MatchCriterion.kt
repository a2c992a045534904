/*
 * Enumerates named match criteria, from Pokémon traits to player, status and side conditions.
 */
package com.bravetix.domain

enum class MatchCriterion {
    SPECIES,
    SHINY,
    NATURE,
    IVS,
    RECIPROCAL,
    SAME_PLAYER,
    NOT_ACTIVE,
    SAME_SIDE,
}
