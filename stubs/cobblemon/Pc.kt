// Stand-in for Cobblemon's PC storage: boxes of 30 slots by zero-based position.
package com.cobblemon.mod.common.api.storage.pc

import com.cobblemon.mod.common.pokemon.Pokemon

/** Stand-in for PCPosition (zero-based). */
data class PCPosition(val box: Int, val slot: Int)

/** Stand-in for PCBox. */
class PCBox {
    private val slots = arrayOfNulls<Pokemon>(30)

    fun get(slot: Int): Pokemon? = slots.getOrNull(slot)

    fun set(slot: Int, pokemon: Pokemon?) {
        slots[slot] = pokemon
    }
}

/** Stand-in for PCStore. */
class PCStore(boxCount: Int = 30) {
    val boxes: List<PCBox> = List(boxCount) { PCBox() }

    fun get(position: PCPosition): Pokemon? = boxes.getOrNull(position.box)?.get(position.slot)
}
