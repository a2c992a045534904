// Stand-in for Cobblemon's trade requests. Plain: a request is printed to the host console and
// accepted; no trade screen exists here (the console's `trade` line completes a trade).
package com.cobblemon.mod.common.trade

import java.util.UUID
import net.minecraft.class_2561
import net.minecraft.class_3222

/** Stand-in for a trade participant. */
class TradeParticipant(val uuid: UUID, val name: class_2561)

/** Stand-in for TradeManager. */
object TradeManager {
    class TradeRequest(val initiator: class_3222, val target: class_3222, val expirySeconds: Int)

    /** Asks the target to open the trade screen; always accepted here. */
    fun sendRequest(request: TradeRequest): Boolean {
        request.target.server.print(
            "[${request.target.profile.name}] (trade request from ${request.initiator.profile.name}, " +
                "expires in ${request.expirySeconds}s)",
        )
        return true
    }
}
