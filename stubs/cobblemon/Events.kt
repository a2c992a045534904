// Stand-in for Cobblemon's event bus: an observable that keeps its handlers for the host to call.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.events.pokemon.TradeEvent

/** Stand-in for Cobblemon's EventObservable. */
class EventObservable<T> {
    val handlers = mutableListOf<(T) -> Unit>()

    fun subscribe(handler: (T) -> Unit) {
        handlers += handler
    }

    /** Calls every handler with [event]. */
    fun emit(event: T) = handlers.forEach { it(event) }
}

/** Stand-in for CobblemonEvents: the one event this mod watches. */
object CobblemonEvents {
    val TRADE_EVENT_POST = EventObservable<TradeEvent.Post>()
}
