package com.bravetix.notify

import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3417
import net.minecraft.class_3419
import net.minecraft.class_5903
import net.minecraft.class_5904
import net.minecraft.class_5905
import net.minecraft.server.MinecraftServer
import java.util.UUID

/** Small helpers for messaging online players. */
object Notifier {
    fun chat(player: class_3222, message: class_2561) = player.method_43496(message)

    /** Returns the online player with the given UUID, or null if offline or the UUID is malformed. */
    fun online(server: MinecraftServer, playerUuid: String): class_3222? {
        // A malformed UUID string gives null instead of throwing.
        val uuid = runCatching { UUID.fromString(playerUuid) }.getOrNull() ?: return null
        return server.method_3760().method_14602(uuid)
    }

    /**
     * The defaults total 55 ticks, about 2.75 s at 20 ticks per second.
     */
    fun title(
        player: class_3222,
        title: class_2561,
        subtitle: class_2561,
        fadeInTicks: Int = 5,
        stayTicks: Int = 40,
        fadeOutTicks: Int = 10,
    ) {
        // Timings and subtitle are sent before the title packet so that they apply to the title it
        // shows.
        player.field_13987.method_14364(class_5905(fadeInTicks, stayTicks, fadeOutTicks))
        player.field_13987.method_14364(class_5903(subtitle))
        player.field_13987.method_14364(class_5904(title))
    }

    /** Plays a short success chime to the player. */
    fun chime(player: class_3222) {
        player.method_17356(class_3417.field_14627, class_3419.field_15248, 0.7f, 1.2f)
    }
}
