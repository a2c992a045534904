// Stand-in for Fabric API's event holder: keeps its listeners for the host to call.
package net.fabricmc.fabric.api.event

/** Stand-in for Event. */
class Event<T> {
    val listeners = mutableListOf<T>()

    fun register(listener: T) {
        listeners += listener
    }
}
