// Host console: a stand-in for the Fabric loader and the dedicated Minecraft server. It finds the
// mod's entrypoint through fabric.mod.json, fires the server's events, and reads one action per
// line (players joining and leaving, Pokemon given, commands typed, trades, ticks), printing every
// message that reaches a player or the console.
package host

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.pokemon.TradeEvent
import com.cobblemon.mod.common.api.pokemon.Natures
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.api.storage.party.PartyPosition
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.trade.TradeParticipant
import com.cobblemon.mod.common.util.party
import com.cobblemon.mod.common.util.pc
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.exceptions.CommandSyntaxException
import discord.WebhookReceiver
import java.nio.file.Path
import java.util.UUID
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2168
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/** One server run in [runDir] (config/ and world/ inside it), printing through [out]. */
class HostConsole(private val runDir: Path, private val out: (String) -> Unit = ::println) {
    val server = MinecraftServer(runDir.resolve("world"), out)
    val dispatcher = CommandDispatcher<class_2168>()
    val console = class_2168(server, null, 4)

    /** Everyone who has joined, kept while offline so their Pokemon stay with them. */
    private val known = HashMap<String, class_3222>()
    private var stopped = false

    /** Loads the mod as the loader would, registers its commands and starts the server. */
    fun start() {
        // One mod load per console: listeners left by an earlier console in this JVM are dropped.
        CommandRegistrationCallback.EVENT.listeners.clear()
        ServerLifecycleEvents.SERVER_STARTED.listeners.clear()
        ServerLifecycleEvents.SERVER_STOPPING.listeners.clear()
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.listeners.clear()
        ServerTickEvents.END_SERVER_TICK.listeners.clear()
        ServerPlayConnectionEvents.JOIN.listeners.clear()
        CobblemonEvents.TRADE_EVENT_POST.handlers.clear()
        FabricLoader.getInstance().configDir = runDir.resolve("config")
        mainEntrypoint().onInitialize()
        CommandRegistrationCallback.EVENT.listeners.forEach { it.register(dispatcher, null, null) }
        ServerLifecycleEvents.SERVER_STARTED.listeners.forEach { it.onServerStarted(server) }
    }

    /** Fires server stopping once. */
    fun stop() {
        if (stopped) return
        stopped = true
        ServerLifecycleEvents.SERVER_STOPPING.listeners.forEach { it.onServerStopping(server) }
    }

    /** An online player by name. */
    fun player(name: String): class_3222? = server.method_3760().method_14566(name)

    /** Carries out one line; false once the server has stopped. */
    fun handle(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        try {
            when (words[0]) {
                "" -> Unit
                "join" -> join(words[1], words.getOrNull(2) == "op")
                "leave" -> online(words[1])?.let {
                    server.method_3760().players -= it
                    out("* ${it.profile.name} left")
                }
                "give" -> give(words)
                "as" -> online(words[1])?.let { run(rest(line, 2), class_2168(server, it, it.permissionLevel)) }
                "console" -> run(rest(line, 1), console)
                "suggest" -> online(words[1])?.let { player ->
                    val found = dispatcher.getCompletionSuggestions(rest(line, 2).removePrefix("/"), class_2168(server, player, player.permissionLevel))
                    out(if (found.isEmpty()) "* no suggestions" else "* suggestions: ${found.joinToString(", ")}")
                }
                "trade" -> trade(words)
                "tick" -> repeat(words.getOrNull(1)?.toInt() ?: 1) {
                    ServerTickEvents.END_SERVER_TICK.listeners.forEach { it.onEndTick(server) }
                }
                "reload" -> ServerLifecycleEvents.END_DATA_PACK_RELOAD.listeners.forEach { it.endDataPackReload(server, null, true) }
                "stop" -> {
                    stop()
                    return false
                }
                else -> out("* unknown action; use join, leave, give, as, console, suggest, trade, tick, reload or stop")
            }
        } catch (e: IndexOutOfBoundsException) {
            out("* missing words; see the README for each action")
        } catch (e: IllegalArgumentException) {
            out("* ${e.message}")
        }
        return true
    }

    /** What follows the first [skip] words of [line], with its own spacing kept. */
    private fun rest(line: String, skip: Int): String =
        Regex("^\\s*(?:\\S+\\s+){$skip}").find(line)?.let { line.substring(it.range.last + 1) } ?: ""

    private fun online(name: String): class_3222? = player(name) ?: null.also { out("* $name is not online") }

    private fun join(name: String, op: Boolean) {
        if (player(name) != null) return out("* $name is already online")
        val player = known.getOrPut(name.lowercase()) {
            class_3222(GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()), name), server)
        }
        player.permissionLevel = if (op) 4 else 0
        server.method_3760().players += player
        out("* $name joined${if (op) " as an operator" else ""}")
        ServerPlayConnectionEvents.JOIN.listeners.forEach { it.onPlayReady(player.field_13987, null, server) }
    }

    /** Runs a typed command; a parse error or a failing command reaches the source as an error. */
    private fun run(command: String, source: class_2168) {
        try {
            dispatcher.execute(command.removePrefix("/"), source)
        } catch (e: CommandSyntaxException) {
            source.method_9213(class_2561.method_43470(e.message ?: "Invalid command"))
        } catch (e: RuntimeException) {
            e.printStackTrace()
            source.method_9213(class_2561.method_43470("An unexpected error occurred running that command: $e"))
        }
    }

    /** `give <name> <species> [shiny] [level=N] [nature=X] [ivs=hp/atk/def/spa/spd/spe] [untradeable] [pc=B:S]` */
    private fun give(words: List<String>) {
        val player = online(words[1]) ?: return
        val key = { name: String -> name.lowercase().filter { it.isLetterOrDigit() } }
        val species = PokemonSpecies.implemented.firstOrNull { key(it.name) == key(words[2]) }
            ?: throw IllegalArgumentException("no species called ${words[2]}")
        val options = words.drop(3).associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val pokemon = Pokemon(
            species = species,
            shiny = "shiny" in options,
            nature = options["nature"]?.let { typed -> Natures.all().firstOrNull { it.name.path == typed.lowercase() } }
                ?: Natures.all().first(),
            ivs = options["ivs"]?.split("/")?.map { it.toInt() }?.let { Stats.entries.zip(it).toMap() } ?: emptyMap(),
            level = options["level"]?.toInt() ?: 5,
            tradeable = "untradeable" !in options,
        )
        val place = options["pc"]?.let { at ->
            val (box, slot) = at.split(":").map { it.toInt() }
            player.pc().boxes[box - 1].set(slot - 1, pokemon)
            "PC box $box slot $slot"
        } ?: (0 until 6).firstOrNull { player.party().get(PartyPosition(it)) == null }?.let {
            player.party().set(PartyPosition(it), pokemon)
            "party slot ${it + 1}"
        } ?: throw IllegalArgumentException("${player.profile.name}'s party is full; give with pc=B:S")
        out("* gave ${player.profile.name} ${species.name} in $place, uuid ${pokemon.uuid}")
    }

    /** `trade <nameA> <partySlotA> <nameB> <partySlotB>`: swaps the two Pokemon and fires the completed-trade event. */
    private fun trade(words: List<String>) {
        val a = online(words[1]) ?: return
        val b = online(words[3]) ?: return
        val slotA = PartyPosition(words[2].toInt() - 1)
        val slotB = PartyPosition(words[4].toInt() - 1)
        val fromA = a.party().get(slotA) ?: throw IllegalArgumentException("${a.profile.name}'s party slot ${words[2]} is empty")
        val fromB = b.party().get(slotB) ?: throw IllegalArgumentException("${b.profile.name}'s party slot ${words[4]} is empty")
        a.party().set(slotA, fromB)
        b.party().set(slotB, fromA)
        out("* ${a.profile.name} traded ${fromA.species.name} to ${b.profile.name} for ${fromB.species.name}")
        CobblemonEvents.TRADE_EVENT_POST.emit(
            TradeEvent.Post(
                TradeParticipant(a.profile.id, class_2561.method_43470(a.profile.name)),
                fromA,
                TradeParticipant(b.profile.id, class_2561.method_43470(b.profile.name)),
                fromB,
            ),
        )
    }

    /** The main entrypoint named in fabric.mod.json; a Kotlin object is its INSTANCE. */
    private fun mainEntrypoint(): ModInitializer {
        val text = javaClass.classLoader.getResource("fabric.mod.json")!!.readText()
        val entry = JsonParser.parseString(text).asJsonObject.getAsJsonObject("entrypoints").getAsJsonArray("main")[0]
        val type = Class.forName(if (entry.isJsonObject) entry.asJsonObject["value"].asString else entry.asString)
        val instance = runCatching { type.getField("INSTANCE").get(null) }.getOrNull() ?: type.getDeclaredConstructor().newInstance()
        return instance as ModInitializer
    }
}

/** `stubs/console [run folder] [--discord PORT]`: the console on standard input. */
fun main(args: Array<String>) {
    val discordPort = args.indexOf("--discord").takeIf { it >= 0 }?.let { args[it + 1].toInt() }
    val receiver = discordPort?.let { WebhookReceiver(it) }
    receiver?.let { println("* Discord webhook receiver: https://discord.com:${it.port}/api/webhooks/1/token") }
    val runDir = args.filterIndexed { i, a -> !a.startsWith("--") && (i == 0 || args[i - 1] != "--discord") }.firstOrNull() ?: "run"
    val host = HostConsole(Path.of(runDir))
    host.start()
    while (true) {
        val line = readLine() ?: break
        if (!host.handle(line)) break
    }
    host.stop()
    receiver?.close()
}
