// Stand-in for Fabric API's server lifecycle and tick events.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.server.MinecraftServer

/** Stand-in for ServerLifecycleEvents. */
object ServerLifecycleEvents {
    val SERVER_STARTED = Event<ServerStarted>()
    val SERVER_STOPPING = Event<ServerStopping>()
    val END_DATA_PACK_RELOAD = Event<EndDataPackReload>()

    fun interface ServerStarted {
        fun onServerStarted(server: MinecraftServer)
    }

    fun interface ServerStopping {
        fun onServerStopping(server: MinecraftServer)
    }

    /** The resource manager is not modelled. */
    fun interface EndDataPackReload {
        fun endDataPackReload(server: MinecraftServer, resourceManager: Any?, success: Boolean)
    }
}

/** Stand-in for ServerTickEvents. */
object ServerTickEvents {
    val END_SERVER_TICK = Event<EndTick>()

    fun interface EndTick {
        fun onEndTick(server: MinecraftServer)
    }
}
