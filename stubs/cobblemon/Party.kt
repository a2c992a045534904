// Stand-in for Cobblemon's party storage: six slots by zero-based position.
package com.cobblemon.mod.common.api.storage.party

import com.cobblemon.mod.common.pokemon.Pokemon

/** Stand-in for PartyPosition (zero-based). */
data class PartyPosition(val slot: Int)

/** Stand-in for PlayerPartyStore. */
class PlayerPartyStore {
    private val slots = arrayOfNulls<Pokemon>(6)

    fun get(position: PartyPosition): Pokemon? = slots.getOrNull(position.slot)

    fun set(position: PartyPosition, pokemon: Pokemon?) {
        slots[position.slot] = pokemon
    }
}
