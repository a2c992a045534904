// Stand-in for Minecraft's server-side player, network, command-source and sound classes
// (intermediary names), written from the calls this mod makes. Plain: the chat lines, packets
// and sounds a player is sent are printed through its server's output.
package net.minecraft

import com.mojang.authlib.GameProfile
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier
import net.minecraft.server.MinecraftServer

/** Stand-in for ServerPlayerEntity. [permissionLevel] is 4 for an operator. */
class class_3222(val profile: GameProfile, val server: MinecraftServer, var permissionLevel: Int = 0) {
    /** Network handler. */
    val field_13987 = class_3244(this)

    /** The player's uuid as a string. */
    fun method_5845(): String = profile.id.toString()

    fun method_7334(): GameProfile = profile

    /** Sends a chat message. */
    fun method_43496(message: class_2561) {
        server.print("[${profile.name}] ${message.rendered()}")
    }

    /** Plays a sound to this player alone. */
    fun method_17356(sound: String, category: class_3419, volume: Float, pitch: Float) {
        server.print("[${profile.name}] (sound $sound, $category, volume $volume, pitch $pitch)")
    }
}

/** Stand-in for ServerPlayNetworkHandler. */
class class_3244(val field_14140: class_3222) {
    /** Sends [packet] to the player. */
    fun method_14364(packet: Any) {
        field_14140.server.print("[${field_14140.profile.name}] $packet")
    }
}

/** Stand-in for TitleFadeS2CPacket. */
data class class_5905(val fadeIn: Int, val stay: Int, val fadeOut: Int) {
    override fun toString() = "(title timing $fadeIn/$stay/$fadeOut ticks)"
}

/** Stand-in for SubtitleS2CPacket. */
data class class_5903(val text: class_2561) {
    override fun toString() = "(subtitle) ${text.string}"
}

/** Stand-in for TitleS2CPacket. */
data class class_5904(val text: class_2561) {
    override fun toString() = "(title) ${text.string}"
}

/** Stand-in for PlayerManager: the online players. */
class class_3324 {
    val players = mutableListOf<class_3222>()

    /** The online player with [uuid], or null. */
    fun method_14602(uuid: UUID): class_3222? = players.firstOrNull { it.profile.id == uuid }

    /** The online player called [name], or null. */
    fun method_14566(name: String): class_3222? = players.firstOrNull { it.profile.name.equals(name, ignoreCase = true) }
}

/** Stand-in for ServerCommandSource: a player, or the console when [player] is null. */
class class_2168(val server: MinecraftServer, val player: class_3222?, val level: Int) {
    /** The player, or throws for a non-player source. */
    fun method_9207(): class_3222 = player ?: throw CommandSyntaxException("Only a player can run this command.")

    fun method_44023(): class_3222? = player

    /** Sends [message] to this source. */
    fun method_45068(message: class_2561) {
        if (player != null) {
            player.method_43496(message)
        } else {
            server.print("[console] ${message.rendered()}")
        }
    }

    /** Sends feedback; with [broadcastToOps] the other online operators are told too. */
    fun method_9226(feedback: Supplier<class_2561>, broadcastToOps: Boolean) {
        val text = feedback.get()
        method_45068(text)
        if (broadcastToOps) {
            val by = player?.profile?.name ?: "Server"
            server.method_3760().players
                .filter { it !== player && it.permissionLevel >= 2 }
                .forEach { it.method_43496(class_2561.method_43470("[$by: ${text.string}]").method_27692(class_124.field_1080)) }
        }
    }

    /** Sends an error, shown in red. */
    fun method_9213(message: class_2561) = method_45068(message.method_27661().method_27692(class_124.field_1061))

    fun method_9259(required: Int): Boolean = level >= required

    fun method_9211(): MinecraftServer = server
}

/** Stand-in for CommandManager's node builders. */
object class_2170 {
    fun method_9247(name: String): LiteralArgumentBuilder<class_2168> = LiteralArgumentBuilder(name)

    fun <T> method_9244(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<class_2168, T> =
        RequiredArgumentBuilder(name, type)
}

/** Stand-in for CommandSource's suggestion helper. */
object class_2172 {
    /** Suggests each candidate that starts with what is typed, ignoring case. */
    fun method_9265(candidates: Iterable<String>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        val typed = builder.remaining.lowercase()
        candidates.filter { it.lowercase().startsWith(typed) }.forEach { builder.suggest(it) }
        return builder.buildFuture()
    }
}

/** Stand-in for WorldSavePath; field_24188 is the world folder itself. */
class class_5218(val relativePath: String) {
    companion object {
        val field_24188 = class_5218(".")
    }
}

/** Stand-in for SoundEvents: the one sound this mod plays. */
object class_3417 {
    const val field_14627 = "chime"
}

/** Stand-in for SoundCategory. */
enum class class_3419 { field_15248 }

/** Stand-in for Identifier. */
data class class_2960(val namespace: String, val path: String)
