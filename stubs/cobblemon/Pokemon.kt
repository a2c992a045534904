// Stand-in for Cobblemon's Pokemon, species and nature classes: plain holders of the members this
// mod reads.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.pokemon.Natures
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import java.util.UUID
import net.minecraft.class_2561
import net.minecraft.class_2960

/** Stand-in for Species. */
class Species(val name: String)

/** Stand-in for Nature; [name] is its registry id. */
class Nature(val name: class_2960)

/** Stand-in for Gender. */
enum class Gender { MALE, FEMALE, GENDERLESS }

/** Stand-in for Pokemon. */
class Pokemon(
    val species: Species,
    val shiny: Boolean = false,
    val nature: Nature = Natures.all().first(),
    val ivs: Map<Stats, Int> = emptyMap(),
    val level: Int = 5,
    val nickname: class_2561? = null,
    val gender: Gender = Gender.GENDERLESS,
    val tradeable: Boolean = true,
    val uuid: UUID = UUID.randomUUID(),
)
