package com.bravetix.integration

import com.cobblemon.mod.common.pokemon.Pokemon

/**
 * A resolved Pokemon reference: the live Cobblemon object, the canonical reference string that
 * reproduces this exact location, a human description for diagnostics, and whether it sits in the
 * party (a `pc:` reference resolves to a box slot instead).
 */
data class PokemonLocation(
    val pokemon: Pokemon,
    val reference: String,
    val description: String,
    val inParty: Boolean,
)
