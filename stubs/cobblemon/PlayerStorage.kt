// Stand-in for Cobblemon's player storage helpers: each player's party and PC.
package com.cobblemon.mod.common.util

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.api.storage.pc.PCStore
import java.util.WeakHashMap
import net.minecraft.class_3222

private val parties = WeakHashMap<class_3222, PlayerPartyStore>()
private val pcs = WeakHashMap<class_3222, PCStore>()

/** The player's party. */
fun class_3222.party(): PlayerPartyStore = parties.getOrPut(this) { PlayerPartyStore() }

/** The player's PC. */
fun class_3222.pc(): PCStore = pcs.getOrPut(this) { PCStore() }
