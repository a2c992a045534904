package com.bravetix.integration

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import com.bravetix.domain.PokemonSnapshot
import com.bravetix.domain.SpeciesAliases
import com.bravetix.domain.StatId

/** Maps a Cobblemon Pokemon into a [PokemonSnapshot]. */
fun Pokemon.toSnapshot(): PokemonSnapshot = PokemonSnapshot(
    uuid = uuid.toString(),
    speciesKey = SpeciesAliases.normalize(species.name),
    speciesDisplay = species.name,
    shiny = shiny,
    natureKey = NatureIndex.keyOf(nature),
    natureDisplay = NatureIndex.displayNameFor(nature),
    ivs = StatId.entries.associateWith { ivs[it.toCobblemonStat()] ?: 0 },
    level = level,
    nicknameDisplay = nickname?.string?.takeIf { it.isNotBlank() },
    gender = gender.name,
)

/**
 * Exhaustive with no else branch, so a new StatId entry fails to compile until mapped here.
 * toSnapshot reads an IV for every StatId and uses 0 when none is stored.
 */
fun StatId.toCobblemonStat(): Stats = when (this) {
    StatId.HP -> Stats.HP
    StatId.ATTACK -> Stats.ATTACK
    StatId.DEFENCE -> Stats.DEFENCE
    StatId.SPECIAL_ATTACK -> Stats.SPECIAL_ATTACK
    StatId.SPECIAL_DEFENCE -> Stats.SPECIAL_DEFENCE
    StatId.SPEED -> Stats.SPEED
}
