// Stand-in for Cobblemon's nature and species registries: the 25 natures and a modest species list
// (names with spaces, accents, punctuation and gender signs, and every target of SpeciesAliases).
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.Nature
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.class_2960

/** Stand-in for Natures. */
object Natures {
    private val ALL = listOf(
        "hardy", "lonely", "brave", "adamant", "naughty", "bold", "docile", "relaxed", "impish", "lax",
        "timid", "hasty", "serious", "jolly", "naive", "modest", "mild", "quiet", "bashful", "rash",
        "calm", "gentle", "sassy", "careful", "quirky",
    ).map { Nature(class_2960("cobblemon", it)) }

    fun all(): Collection<Nature> = ALL
}

/** Stand-in for PokemonSpecies; the list can change, as a datapack reload would change it. */
object PokemonSpecies {
    val implemented: MutableList<Species> = listOf(
        "Bulbasaur", "Squirtle", "Charizard", "Pikachu", "Vulpix", "Arcanine", "Abra", "Alakazam",
        "Gengar", "Mr. Mime", "Farfetch'd", "Gyarados", "Eevee", "Snorlax", "Dragonite", "Mewtwo",
        "Nidoran♀", "Nidoran♂", "Rattata", "Zubat", "Umbreon", "Scizor", "Ho-Oh", "Tyranitar",
        "Blaziken", "Zigzagoon", "Gardevoir", "Salamence", "Metagross", "Garchomp", "Infernape",
        "Lucario", "Porygon-Z", "Heatran", "Excadrill", "Conkeldurr", "Ferrothorn", "Zoroark",
        "Chandelure", "Haxorus", "Hydreigon", "Volcarona", "Landorus", "Greninja", "Aegislash",
        "Flabébé", "Type: Null", "Mimikyu", "Tapu Koko", "Tapu Lele", "Tapu Bulu", "Tapu Fini",
        "Corviknight", "Dragapult",
    ).mapTo(mutableListOf()) { Species(it) }
}
