// Stand-in for Fabric API's command registration event.
package net.fabricmc.fabric.api.command.v2

import com.mojang.brigadier.CommandDispatcher
import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_2168

/** Stand-in for CommandRegistrationCallback; registry access and environment are not modelled. */
fun interface CommandRegistrationCallback {
    fun register(dispatcher: CommandDispatcher<class_2168>, registryAccess: Any?, environment: Any?)

    companion object {
        val EVENT = Event<CommandRegistrationCallback>()
    }
}
