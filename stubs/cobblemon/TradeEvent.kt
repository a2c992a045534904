// Stand-in for Cobblemon's trade events: the event fired once a trade has completed.
package com.cobblemon.mod.common.api.events.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.trade.TradeParticipant

/** Stand-in for TradeEvent. */
sealed class TradeEvent {
    /** A completed trade: each participant and the Pokemon they gave. */
    class Post(
        val tradeParticipant1: TradeParticipant,
        val tradeParticipant1Pokemon: Pokemon,
        val tradeParticipant2: TradeParticipant,
        val tradeParticipant2Pokemon: Pokemon,
    ) : TradeEvent()
}
