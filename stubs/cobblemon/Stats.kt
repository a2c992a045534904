// Stand-in for Cobblemon's stat keys.
package com.cobblemon.mod.common.api.pokemon.stats

/** Stand-in for Stats. */
enum class Stats { HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED }
