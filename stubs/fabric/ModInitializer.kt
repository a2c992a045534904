// Stand-in for Fabric's main entrypoint interface.
package net.fabricmc.api

/** Stand-in for ModInitializer; the host calls [onInitialize] once. */
fun interface ModInitializer {
    fun onInitialize()
}
