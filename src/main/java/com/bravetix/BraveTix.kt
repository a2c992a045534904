package com.bravetix

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.bravetix.command.BraveTixCommands
import com.bravetix.config.BraveTixConfig
import com.bravetix.integration.NatureIndex
import com.bravetix.integration.SpeciesIndex
import com.bravetix.notify.DiscordWebhook
import com.bravetix.service.BraveTixService
import com.bravetix.store.ExchangeStorage
import java.nio.file.Path
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_5218
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Server mod entrypoint. The mod is **server-side only**: it registers commands, reacts to the
 * server tick and player joins, and watches Cobblemon's trade-completion event.
 *
 * Lifecycle handlers are registered once, here. They read the *current* [service] by field
 * rather than capturing a per-server instance.
 */
object BraveTix : ModInitializer {
    const val MOD_ID = "bravetix"

    @JvmStatic
    val LOGGER: Logger = LoggerFactory.getLogger("Cobblemon Trade Exchange")

    /** Current service for the running server, or null while no world is loaded. */
    @Volatile
    var service: BraveTixService? = null
        private set

    private var webhook: DiscordWebhook? = null

    override fun onInitialize() {
        registerCommands()
        registerLifecycle()
        registerCobblemonHooks()
        LOGGER.info("Cobblemon Trade Exchange loaded (server-side; clients need nothing).")
    }

    private fun registerCommands() {
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            BraveTixCommands.register(dispatcher)
        }
    }

    private fun registerLifecycle() {
        ServerLifecycleEvents.SERVER_STARTED.register { server ->
            // Rebuild the species/nature tables for the newly started server.
            SpeciesIndex.invalidate()
            NatureIndex.invalidate()

            val configFile: Path = FabricLoader.getInstance().configDir.resolve("bravetix.json")
            // Read again on every server start, so config edits apply the next time a world is
            // loaded.
            val config = BraveTixConfig.load(configFile)

            // The storage folder is resolved per server start, so each started server gets its own
            // "bravetix" data folder.
            val dataDir = server.method_27050(class_5218.field_24188).resolve("bravetix")
            // Kept in a field so the stopping handler can close this same webhook.
            val hook = DiscordWebhook().also { webhook = it }
            val newService = BraveTixService(server, configFile, ExchangeStorage(dataDir), hook, config)
            // Load the book before publishing the service, so tick, join and trade handlers never
            // act on an empty, not-yet-loaded book.
            newService.load()
            service = newService

            LOGGER.info(
                "Trade Exchange ready: listings expire after {}h, up to {} per player.",
                config.listingExpiryHours,
                config.maxActiveListingsPerPlayer,
            )
        }

        ServerLifecycleEvents.SERVER_STOPPING.register {
            // A failed save is logged rather than thrown, so the service is still cleared and the
            // webhook still closed.
            try {
                service?.shutdown()
            } catch (e: Throwable) {
                LOGGER.error("Failed to save the trade book during shutdown", e)
            }
            // Cleared before closing the webhook, so later ticks, joins and trades find no service
            // and do nothing.
            service = null
            webhook?.close()
            webhook = null
        }

        ServerTickEvents.END_SERVER_TICK.register { _ -> service?.tick() }

        ServerPlayConnectionEvents.JOIN.register { handler, _, _ ->
            service?.onPlayerJoin(handler.field_14140)
        }

        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register { _, _, _ ->
            // Invalidate the species/nature tables after a datapack reload.
            SpeciesIndex.invalidate()
            NatureIndex.invalidate()
        }
    }

    private fun registerCobblemonHooks() {
        CobblemonEvents.TRADE_EVENT_POST.subscribe { event ->
            val current = service ?: return@subscribe
            // Errors are logged here so a recording failure does not escape into Cobblemon's event
            // dispatch.
            try {
                current.onTradeCompleted(event)
            } catch (e: Throwable) {
                LOGGER.error("Failed to record a completed trade", e)
            }
        }
    }
}
