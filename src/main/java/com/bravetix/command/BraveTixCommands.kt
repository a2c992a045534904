/*
 * Registers four Brigadier command trees (/pokewant, /pokehave, /poketrade and /bravetix) and
 * routes each to BraveTixService, the species and nature indexes and PokemonLocatorFacade. Free
 * text typed by players is resolved to a known species or nature first, and only then are want
 * criteria built or an owned Pokemon located and handed to the service. Each handler reads the
 * service again when it runs and returns 0 when there is none or the input fails to resolve.
 * Otherwise it returns the service's own result or 1. Trailing optional arguments are read through
 * helpers that turn an absent argument into null, so one handler serves every depth of an argument
 * chain. Suggestion providers draw on the same indexes and on the service's listing book.
 */
package com.bravetix.command

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.BoolArgumentType
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.bravetix.BraveTix
import com.bravetix.domain.ListingSide
import com.bravetix.domain.ListingStatus
import com.bravetix.domain.SpeciesAliases
import com.bravetix.domain.StatId
import com.bravetix.domain.WantCriteria
import com.bravetix.integration.LocateFailure
import com.bravetix.integration.LocateResult
import com.bravetix.integration.NatureIndex
import com.bravetix.integration.SpeciesIndex
import com.bravetix.integration.toSnapshot
import com.bravetix.notify.DiscordWebhook
import com.bravetix.notify.Notifier
import com.bravetix.service.BraveTixService
import com.bravetix.ui.Texts

import net.minecraft.class_124
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2172
import net.minecraft.class_2561
import net.minecraft.class_3222
import java.text.Normalizer

/**
 * The command surface.
 *
 * `/pokewant` alone prints help on creating want listings, and `/pokehave` alone lists every
 * owned Pokemon with a clickable offer button. Everything below those bare commands is optional
 * arguments for listing, cancelling, confirming and administration.
 */
object BraveTixCommands {

    /**
     * Upper bound for the party-slot argument, so the parser rejects /pokehave 7 before
     * createHaveFromParty runs. Slots are 1-based, so valid input is 1 through 6.
     */
    private const val PARTY_SLOTS = 6
    /**
     * Checked by requires on the config and admin branches and again by showOverview. A source
     * below this level cannot run those branches and is not shown their help lines.
     */
    private const val ADMIN_PERMISSION_LEVEL = 2

    /**
     * Adds each root command tree in turn. The trees share no root name, so the order of these
     * calls does not change what gets registered.
     */
    fun register(dispatcher: CommandDispatcher<class_2168>) {
        registerPokeWant(dispatcher)
        registerPokeHave(dispatcher)
        registerPokeTrade(dispatcher)
        registerBraveTix(dispatcher)
    }

    // --- /pokewant -----------------------------------------------------------------------

    private fun registerPokeWant(dispatcher: CommandDispatcher<class_2168>) {
        // The literals list and cancel are siblings of the species argument, and Brigadier prefers
        // a matching literal, so a species cannot be typed as a bare list or cancel. Every node in
        // the argument chain carries its own executes, so the command can stop at any depth.
        // Optional arguments can only be given in order, which means a nature needs shiny and
        // min_ivs typed before it.
        dispatcher.register(
            class_2170.method_9247("pokewant")
                .executes { context ->
                    showWantHelp(context)
                    // showWantHelp returns nothing, so the bare command always reports 1.
                    1
                }
                .then(
                    class_2170.method_9247("list")
                        .executes { ctx -> service()?.showListings(ctx.source.method_9207()) ?: 0 },
                )
                .then(
                    class_2170.method_9247("cancel")
                        .then(
                            class_2170.method_9244("id", StringArgumentType.word())
                                .suggests(ownListingIds())
                                .executes { ctx ->
                                    val player = ctx.source.method_9207()
                                    // Without a running service the command prints nothing and
                                    // ends with result 0.
                                    val service = service() ?: return@executes 0
                                    // Any single word is accepted. The suggestions only cover the
                                    // player's own active listings, and whether the id matches
                                    // anything is decided by the service.
                                    service.cancelListing(player, StringArgumentType.getString(ctx, "id"))
                                },
                        ),
                )
                .then(
                    class_2170.method_9244("species", StringArgumentType.string())
                        .suggests(speciesSuggestions())
                        .executes { ctx -> createWant(ctx) }
                        .then(
                            class_2170.method_9244("shiny", BoolArgumentType.bool())
                                .executes { ctx -> createWant(ctx) }
                                .then(
                                    class_2170.method_9244("min_ivs", IntegerArgumentType.integer(0, StatId.MAX_IV))
                                        .executes { ctx -> createWant(ctx) }
                                        .then(
                                            class_2170.method_9244("nature", StringArgumentType.word())
                                                .suggests(natureSuggestions())
                                                .executes { ctx -> createWant(ctx) }
                                                .then(
                                                    class_2170.method_9244("offering", StringArgumentType.string())
                                                        .suggests(speciesSuggestions())
                                                        .executes { ctx -> createWant(ctx) },
                                                ),
                                        ),
                                ),
                        ),
                ),
        )
    }

    /**
     * Builds want criteria from however many chained arguments were typed, validating species,
     * then nature, then offering. The first value that fails to resolve sends one failure message
     * and returns 0 without creating anything. For example, /pokewant Eevee true 25 yields
     * requireShiny true and minIvs 25, with nature and offering both null.
     */
    private fun createWant(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val service = service() ?: return 0

        // Every node that reaches this method lies below the species argument, so this read cannot
        // miss.
        val rawSpecies = StringArgumentType.getString(ctx, "species")
        val species = SpeciesIndex.resolve(rawSpecies)
        if (species == null) {
            Notifier.chat(
                player,
                Texts.failure("Unknown species \"$rawSpecies\". ${SpeciesIndex.explainUnknown(rawSpecies)}"),
            )
            return 0
        }

        // A null here means the argument was not typed. A typed nature that fails to resolve is
        // the separate case handled just below.
        val rawNature = optionalString(ctx, "nature")
        val nature = rawNature?.let { NatureIndex.resolve(it) }
        if (rawNature != null && nature == null) {
            // The hint ends with an ellipsis after the entries NatureIndex.suggestions gives for
            // an empty prefix and a count of 6.
            Notifier.chat(
                player,
                Texts.failure(
                    "Unknown nature \"$rawNature\". Try one of: " +
                        NatureIndex.suggestions("", 6).joinToString(", ") + ", ...",
                ),
            )
            return 0
        }

        // Offering is the last link in the chain, so it is present only when all four earlier
        // arguments were typed.
        val rawOffering = optionalString(ctx, "offering")
        val offering = rawOffering?.let { SpeciesIndex.resolve(it) }
        if (rawOffering != null && offering == null) {
            Notifier.chat(
                player,
                Texts.failure("Unknown species \"$rawOffering\" for what you are offering. ${SpeciesIndex.explainUnknown(rawOffering)}"),
            )
            return 0
        }

        // Keys come from normalizing the resolved species name rather than the raw input, so
        // differently typed spellings that resolve to one species share a key. Omitted shiny and
        // min_ivs stay null rather than becoming false or 0.
        val want = WantCriteria(
            speciesKey = SpeciesAliases.normalize(species.name),
            speciesName = species.name,
            requireShiny = optionalBool(ctx, "shiny"),
            minIvs = optionalInt(ctx, "min_ivs"),
            natureKey = nature?.let { NatureIndex.keyOf(it) },
            natureName = nature?.let { NatureIndex.displayNameFor(it) },
            offeringKey = offering?.let { SpeciesAliases.normalize(it.name) },
            offeringName = offering?.name,
        )

        // The service's return value becomes the command result.
        return service.createWant(player, want)
    }

    /**
     * Prints fixed usage text only and reads no state, so it works even when the service is
     * absent.
     */
    private fun showWantHelp(ctx: CommandContext<class_2168>) {
        val source = ctx.source
        source.method_45068(Texts.info("Want listings - tell the server what you are looking for:"))
        source.method_45068(Texts.muted("  /pokewant <species> [shiny] [min_ivs] [nature] [offering]"))
        source.method_45068(Texts.muted("  /pokewant list            - your active listings"))
        source.method_45068(Texts.muted("  /pokewant cancel <id>     - remove one"))
        source.method_45068(Texts.muted("  min_ivs is a floor every one of the six IVs must meet, e.g. 25 means 25+ in all stats."))
    }

    // --- /pokehave -----------------------------------------------------------------------

    private fun registerPokeHave(dispatcher: CommandDispatcher<class_2168>) {
        // The bare command lists owned Pokemon. The literals list, cancel, pc and uuid sit beside
        // the integer slot argument, so a party slot is typed directly after /pokehave. Box and pc
        // slot have a minimum of 1 but no upper bound in the parser.
        dispatcher.register(
            class_2170.method_9247("pokehave")
                /* No arguments: list everything the player owns with a clickable offer
                   button on each entry. */
                .executes { ctx -> showOwnedPokemon(ctx.source.method_9207()) }
                .then(
                    class_2170.method_9247("list")
                        .executes { ctx -> service()?.showListings(ctx.source.method_9207()) ?: 0 },
                )
                .then(
                    class_2170.method_9247("cancel")
                        .then(
                            class_2170.method_9244("id", StringArgumentType.word())
                                .suggests(ownListingIds())
                                .executes { ctx ->
                                    val player = ctx.source.method_9207()
                                    // Same flow as /pokewant cancel, sharing the same suggestion
                                    // provider and service call.
                                    val service = service() ?: return@executes 0
                                    service.cancelListing(player, StringArgumentType.getString(ctx, "id"))
                                },
                        ),
                )
                .then(
                    class_2170.method_9247("pc")
                        .then(
                            class_2170.method_9244("box", IntegerArgumentType.integer(1))
                                .then(
                                    class_2170.method_9244("slot", IntegerArgumentType.integer(1))
                                        .executes { ctx -> createHaveFromPc(ctx) }
                                        .then(
                                            class_2170.method_9244("seeking", StringArgumentType.string())
                                                .suggests(speciesSuggestions())
                                                .executes { ctx -> createHaveFromPc(ctx) },
                                        ),
                                ),
                        ),
                )
                .then(
                    class_2170.method_9247("uuid")
                        .then(
                            class_2170.method_9244("uuid", StringArgumentType.string())
                                .executes { ctx -> createHaveFromUuid(ctx) }
                                .then(
                                    class_2170.method_9244("seeking", StringArgumentType.string())
                                        .suggests(speciesSuggestions())
                                        .executes { ctx -> createHaveFromUuid(ctx) },
                                ),
                        ),
                )
                .then(
                    class_2170.method_9244("slot", IntegerArgumentType.integer(1, PARTY_SLOTS))
                        .executes { ctx -> createHaveFromParty(ctx) }
                        .then(
                            class_2170.method_9244("seeking", StringArgumentType.string())
                                .suggests(speciesSuggestions())
                                .executes { ctx -> createHaveFromParty(ctx) },
                        ),
                ),
        )
    }

    /**
     * The parser has already limited the slot to 1..PARTY_SLOTS. The locator receives that 1-based
     * value together with the service.
     */
    private fun createHaveFromParty(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val service = service() ?: return 0
        val slot = IntegerArgumentType.getInteger(ctx, "slot")
        return finishHave(ctx, player, PokemonLocatorFacade.party(player, slot, service))
    }

    /**
     * Box and slot are passed to the locator 1-based, exactly as typed.
     */
    private fun createHaveFromPc(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val service = service() ?: return 0
        val box = IntegerArgumentType.getInteger(ctx, "box")
        val slot = IntegerArgumentType.getInteger(ctx, "slot")
        return finishHave(ctx, player, PokemonLocatorFacade.pc(player, box, slot, service))
    }

    /**
     * The uuid text is passed to the locator exactly as typed; no parsing happens here.
     */
    private fun createHaveFromUuid(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val service = service() ?: return 0
        val raw = StringArgumentType.getString(ctx, "uuid")
        return finishHave(ctx, player, PokemonLocatorFacade.reference(player, raw, service))
    }

    /**
     * Shared final step of the three /pokehave create paths. A failed locate sends a message and
     * returns 0. A found Pokemon then has its optional seeking species resolved, so a bad slot is
     * reported before a bad species name. Only when both succeed is service.createHave called, and
     * its result becomes the command result.
     */
    private fun finishHave(ctx: CommandContext<class_2168>, player: class_3222, result: LocateResult): Int {
        val service = service() ?: return 0
        return when (result) {
            is LocateResult.Failed -> {
                Notifier.chat(player, Texts.failure(describeLocateFailure(result)))
                0
            }

            is LocateResult.Found -> {
                val location = result.location
                // The seeking argument is absent on the shorter command forms. optionalString then
                // yields null and the offer is created with no seeking species.
                val raw = optionalString(ctx, "seeking")
                val seeking = raw?.let { SpeciesIndex.resolve(it) }
                if (raw != null && seeking == null) {
                    Notifier.chat(player, Texts.failure("Unknown species \"$raw\". ${SpeciesIndex.explainUnknown(raw)}"))
                    0
                } else {
                    // The seeking key is normalized from the resolved species name, matching how
                    // createWant builds its keys, so wants and haves for the same species compare
                    // equal.
                    service.createHave(
                        player = player,
                        location = location,
                        seekingKey = seeking?.let { SpeciesAliases.normalize(it.name) },
                        seekingName = seeking?.name,
                    )
                }
            }
        }
    }

    /**
     * Three reasons prefer the locator's detail text and fall back to fixed text when it is null.
     * The other three always use fixed text. This when is used as an expression with no else
     * branch, so adding a LocateFailure constant will not compile until a message is added here.
     */
    private fun describeLocateFailure(failed: LocateResult.Failed): String = when (failed.reason) {
        LocateFailure.EMPTY_SLOT -> failed.detail ?: "That slot is empty."
        LocateFailure.OUT_OF_RANGE -> failed.detail ?: "That slot does not exist."
        LocateFailure.NOT_OWNED -> "You do not own that Pokemon."
        LocateFailure.NOT_TRADEABLE -> "That Pokemon is marked as untradeable and cannot be listed."
        LocateFailure.PC_LISTINGS_DISABLED -> "This server only allows listing Pokemon from your party."
        LocateFailure.MALFORMED_REFERENCE -> failed.detail ?: "Use /pokehave <party slot>, /pokehave pc <box> <slot>, or /pokehave uuid <uuid>."
    }

    /** The menu-style entry point: every owned Pokemon, each with a one-click offer button. */
    private fun showOwnedPokemon(player: class_3222): Int {
        val service = service() ?: return 0
        // Gathers every location the locator reports for the player, both tradeable and
        // untradeable.
        val locations = PokemonLocatorFacade.all(player, service)

        // Returning 0 lets the command result show that nothing was listed.
        if (locations.isEmpty()) {
            Notifier.chat(player, Texts.info("You have no Pokemon to list yet."))
            return 0
        }

        Notifier.chat(player, Texts.info("Click a Pokemon to offer it on the exchange:"))
        for (location in locations) {
            val pokemon = location.pokemon
            // Rebuilds the command the offer button runs from the location reference. For example,
            // party:2 becomes /pokehave 2 and pc:3:12 becomes /pokehave pc 3 12. A pc reference
            // must have at least two colon-separated fields after the pc: prefix.
            val command = if (location.inParty) {
                "/pokehave ${location.reference.removePrefix("party:")}"
            } else {
                val parts = location.reference.removePrefix("pc:").split(":")
                "/pokehave pc ${parts[0]} ${parts[1]}"
            }

            // Each chat line has the location description padded to 22 characters, then the
            // Pokemon summary, then either the offer button or a styled [untradeable] label in its
            // place.
            val line = class_2561.method_43473()
                .method_10852(Texts.muted(location.description.padEnd(22)))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(Texts.describeHave(pokemon.toSnapshot()))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(
                    if (pokemon.tradeable) {
                        Texts.button("offer", command, "List ${pokemon.species.name} on the exchange")
                    } else {
                        class_2561.method_43470("[untradeable]").method_27692(class_124.field_1063)
                    },
                )
            Notifier.chat(player, line)
        }
        // The count includes untradeable entries, because every location gets a line.
        return locations.size
    }

    // --- /poketrade ----------------------------------------------------------------------

    private fun registerPokeTrade(dispatcher: CommandDispatcher<class_2168>) {
        // The bare command shows pending matches. The confirm and dismiss subcommands take an id
        // suggested from the player's active matches, but they accept any word.
        dispatcher.register(
            class_2170.method_9247("poketrade")
                .executes { ctx -> service()?.showPendingMatches(ctx.source.method_9207()) ?: 0 }
                .then(
                    class_2170.method_9247("confirm")
                        .then(
                            class_2170.method_9244("id", StringArgumentType.word())
                                .suggests(ownMatchIds())
                                .executes { ctx ->
                                    val player = ctx.source.method_9207()
                                    val service = service() ?: return@executes 0
                                    // The service checks the id against the player and returns the
                                    // command result.
                                    service.confirmMatch(player, StringArgumentType.getString(ctx, "id"))
                                },
                        ),
                )
                .then(
                    class_2170.method_9247("dismiss")
                        .then(
                            class_2170.method_9244("id", StringArgumentType.word())
                                .suggests(ownMatchIds())
                                .executes { ctx ->
                                    val player = ctx.source.method_9207()
                                    val service = service() ?: return@executes 0
                                    service.dismissMatch(player, StringArgumentType.getString(ctx, "id"))
                                },
                        ),
                ),
        )
    }

    // --- /bravetix -------------------------------------------------------------------

    private fun registerBraveTix(dispatcher: CommandDispatcher<class_2168>) {
        // The overview and reputation subcommands are open to every source. config and admin are
        // filtered by requires, so they stay hidden from sources without permission.
        dispatcher.register(
            class_2170.method_9247("bravetix")
                .executes { ctx ->
                    showOverview(ctx)
                    1
                }
                .then(
                    class_2170.method_9247("reputation")
                        .executes { ctx -> showReputation(ctx, null) }
                        .then(
                            class_2170.method_9244("player", StringArgumentType.word())
                                .suggests(onlinePlayerNames())
                                .executes { ctx -> showReputation(ctx, StringArgumentType.getString(ctx, "player")) },
                        ),
                )
                .then(
                    class_2170.method_9247("config")
                        .requires { it.method_9259(ADMIN_PERMISSION_LEVEL) }
                        .then(class_2170.method_9247("show").executes { ctx -> showConfig(ctx) })
                        .then(
                            class_2170.method_9247("expiry")
                                .then(
                                    class_2170.method_9244("hours", IntegerArgumentType.integer(1, 24 * 30))
                                        .executes { ctx ->
                                            val service = service() ?: return@executes 0
                                            // The parser limits hours to 1..720, where 720 is 24 *
                                            // 30, or thirty days.
                                            val hours = IntegerArgumentType.getInteger(ctx, "hours")
                                            // updateConfig applies the copy lambda and returns the
                                            // resulting config. The confirmation message reads its
                                            // value from that returned config instead of from the
                                            // argument.
                                            val updated = service.updateConfig { it.copy(listingExpiryHours = hours) }
                                            ctx.source.method_9226(
                                                { Texts.success("Listings now expire after ${updated.listingExpiryHours}h. Existing listings keep their original expiry.") },
                                                true,
                                            )
                                            1
                                        },
                                ),
                        )
                        .then(
                            class_2170.method_9247("webhook")
                                .then(
                                    class_2170.method_9247("clear").executes { ctx ->
                                        val service = service() ?: return@executes 0
                                        service.updateConfig { it.copy(discordWebhookUrl = "") }
                                        ctx.source.method_9226({ Texts.success("Discord webhook disabled.") }, true)
                                        1
                                    },
                                )
                                .then(
                                    class_2170.method_9247("test").executes { ctx ->
                                        val service = service() ?: return@executes 0
                                        // sendWebhookTest reports whether a message was queued.
                                        // The feedback text and the 1 or 0 result both follow that
                                        // one value.
                                        val queued = service.sendWebhookTest()
                                        ctx.source.method_9226(
                                            {
                                                if (queued) {
                                                    Texts.success("Test message queued.")
                                                } else {
                                                    Texts.failure("No webhook configured, or the URL was rejected.")
                                                }
                                            },
                                            false,
                                        )
                                        if (queued) 1 else 0
                                    },
                                )
                                .then(
                                    class_2170.method_9244("url", StringArgumentType.greedyString())
                                        .executes { ctx ->
                                            val service = service() ?: return@executes 0
                                            // greedyString takes the rest of the input, spaces
                                            // included, so the text is trimmed before it is
                                            // checked.
                                            val url = StringArgumentType.getString(ctx, "url").trim()
                                            // A URL that fails the check sends an error and leaves
                                            // the config unchanged.
                                            if (!DiscordWebhook.isPlausibleWebhookUrl(url)) {
                                                ctx.source.method_9213(
                                                    Texts.failure("That does not look like a Discord webhook URL. It must be an https:// URL on discord.com."),
                                                )
                                                0
                                            } else {
                                                // The feedback message does not repeat the saved
                                                // URL.
                                                service.updateConfig { it.copy(discordWebhookUrl = url) }
                                                ctx.source.method_9226(
                                                    { Texts.success("Discord webhook saved. Run /bravetix config webhook test to check it.") },
                                                    false,
                                                )
                                                1
                                            }
                                        },
                                ),
                        ),
                )
                .then(
                    class_2170.method_9247("admin")
                        .requires { it.method_9259(ADMIN_PERMISSION_LEVEL) }
                        .then(
                            class_2170.method_9247("remove")
                                .then(
                                    class_2170.method_9244("id", StringArgumentType.word())
                                        .executes { ctx -> adminRemove(ctx) },
                                ),
                        )
                        .then(
                            class_2170.method_9247("report")
                                .executes { ctx -> adminReport(ctx) },
                        ),
                ),
        )
    }

    /**
     * The admin lines are printed only when the same permission check used by requires passes, so
     * the help matches what the source can actually run.
     */
    private fun showOverview(ctx: CommandContext<class_2168>) {
        val source = ctx.source
        source.method_45068(Texts.info("Cobblemon Trade Exchange"))
        source.method_45068(Texts.muted("  /pokewant <species> [shiny] [min_ivs] [nature] [offering]"))
        source.method_45068(Texts.muted("  /pokehave                 - list what you own, click to offer"))
        source.method_45068(Texts.muted("  /pokehave <party slot> [seeking]"))
        source.method_45068(Texts.muted("  /pokehave pc <box> <slot> [seeking]"))
        source.method_45068(Texts.muted("  /poketrade                - pending matches"))
        source.method_45068(Texts.muted("  /bravetix reputation [player]"))
        if (source.method_9259(ADMIN_PERMISSION_LEVEL)) {
            source.method_45068(Texts.muted("  /bravetix config show | expiry <hours> | webhook ..."))
            source.method_45068(Texts.muted("  /bravetix admin remove <id> | report"))
        }
    }

    /**
     * Reads the current config once and prints each setting. For the webhook it prints only
     * configured or not set, never the URL itself.
     */
    private fun showConfig(ctx: CommandContext<class_2168>): Int {
        val service = service() ?: return 0
        val config = service.config
        val source = ctx.source
        source.method_45068(Texts.info("Trade Exchange configuration:"))
        source.method_45068(Texts.muted("  listing expiry:        ${config.listingExpiryHours}h"))
        source.method_45068(Texts.muted("  max listings/player:   ${config.maxActiveListingsPerPlayer}"))
        source.method_45068(Texts.muted("  match confirm window:  ${config.matchConfirmTimeoutMinutes}m"))
        source.method_45068(Texts.muted("  PC listings allowed:   ${config.allowPcListings}"))
        source.method_45068(Texts.muted("  title on match:        ${config.showTitleOnMatch}"))
        source.method_45068(Texts.muted("  anti-scam reminder:    ${config.antiScamReminder}"))
        source.method_45068(Texts.muted("  discord webhook:       ${if (config.webhookEnabled) "configured" else "not set"}"))
        return 1
    }

    /**
     * With no name given, the target is the source's own player. When that is absent, the user is
     * asked to name a player. A name lookup that returns null is reported as no online player by
     * that name.
     */
    private fun showReputation(ctx: CommandContext<class_2168>, name: String?): Int {
        val service = service() ?: return 0
        val source = ctx.source
        val target = if (name == null) {
            source.method_44023()
        } else {
            source.method_9211().method_3760().method_14566(name)
        }
        if (target == null) {
            if (name == null) {
                source.method_9213(Texts.failure("Name a player: /bravetix reputation <player>"))
            } else {
                source.method_9213(Texts.failure("No online player called \"$name\"."))
            }
            return 0
        }
        // Reputation is the completed-trade count the ledger holds for the target's id, shown as
        // the badge appended after the player's name.
        val trades = service.ledger.completedTrades(target.method_5845())
        source.method_45068(
            Texts.info(
                class_2561.method_43470(target.method_7334().name)
                    .method_27692(class_124.field_1075)
                    .method_10852(Texts.reputationBadge(trades)),
            ),
        )
        return 1
    }

    /**
     * Unlike the player cancel commands, this finds any listing by id regardless of owner. It
     * closes the listing as CANCELLED, saves with force set, reports to the admin and tells the
     * owner if they are online.
     */
    private fun adminRemove(ctx: CommandContext<class_2168>): Int {
        val service = service() ?: return 0
        val id = StringArgumentType.getString(ctx, "id")
        val listing = service.book.listing(id)
        if (listing == null) {
            // The message shows the id uppercased, but the lookup above used it exactly as typed.
            ctx.source.method_9213(Texts.failure("No listing #${id.uppercase()}."))
            return 0
        }

        // Closed as cancelled rather than deleted.
        val closed = service.book.close(listing.id, ListingStatus.CANCELLED)
        // A null result means the listing was found but had already been closed, so nothing is
        // saved and no one is notified.
        if (closed == null) {
            ctx.source.method_9213(Texts.failure("Listing #${listing.id} was already closed."))
            return 0
        }
        // Saved straight after the close, before any message is sent.
        service.save(force = true)

        ctx.source.method_9226(
            { Texts.success("Removed listing #${listing.id} by ${listing.playerName}.") },
            true,
        )

        // The owner is told only if online right now. An offline owner gets no notice from this
        // path.
        Notifier.online(ctx.source.method_9211(), listing.playerUuid)?.let { owner ->
            Notifier.chat(
                owner,
                Texts.failure("An admin removed your listing #${listing.id} (${listing.speciesName})."),
            )
        }
        return 1
    }

    /**
     * One timestamp is used for both the summary and the most-wanted query, so the two sections
     * count active listings at the same instant.
     */
    private fun adminReport(ctx: CommandContext<class_2168>): Int {
        val service = service() ?: return 0
        val now = System.currentTimeMillis()
        val summary = service.book.summary(now)
        val source = ctx.source

        source.method_45068(Texts.info("Trade Exchange report:"))
        source.method_45068(Texts.muted("  active wants:     ${summary.activeWants}"))
        source.method_45068(Texts.muted("  active offers:    ${summary.activeHaves}"))
        source.method_45068(Texts.muted("  pending matches:  ${summary.pendingMatches}"))
        source.method_45068(Texts.muted("  closed (retained): ${summary.closedListings}"))
        source.method_45068(Texts.muted("  rows tracked:     ${summary.totalTracked}"))
        source.method_45068(Texts.muted("  species indexed:  ${SpeciesIndex.indexedSpecies}"))
        source.method_45068(Texts.muted("  species aliases:  ${SpeciesAliases.aliasCount}"))

        // The leaderboard is requested with a count of 5. The section is skipped when it comes
        // back empty.
        val topTraders = service.ledger.leaderboard(5)
        if (topTraders.isNotEmpty()) {
            source.method_45068(Texts.info("Most completed trades:"))
            for (record in topTraders) {
                source.method_45068(Texts.muted("  ${record.playerName}: ${record.completedTrades}"))
            }
        }

        // Counts active want listings per species name, sorts by count descending with ties broken
        // alphabetically, and keeps the first five. For example, Eevee 3, Abra 3 and Pikachu 1
        // come out as Abra, Eevee, Pikachu.
        val hottest = service.book
            .activeListings(ListingSide.WANT, now)
            .groupingBy { it.speciesName }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(5)
        if (hottest.isNotEmpty()) {
            source.method_45068(Texts.info("Most wanted:"))
            for ((species, count) in hottest) {
                source.method_45068(Texts.muted("  $species: $count"))
            }
        }

        return 1
    }

    // --- shared helpers -------------------------------------------------------------------

    private fun speciesSuggestions(): SuggestionProvider<class_2168> =
        SuggestionProvider { _, builder ->
            // Suggestions are reduced to characters that can be typed without quoting.
            class_2172.method_9265(
                SpeciesIndex.suggestions(builder.remaining).map { typeable(it) },
                builder,
            )
        }

    /**
     * Nature suggestions are offered exactly as NatureIndex returns them for the typed prefix,
     * without the folding that species suggestions get.
     */
    private fun natureSuggestions(): SuggestionProvider<class_2168> =
        SuggestionProvider { _, builder ->
            class_2172.method_9265(NatureIndex.suggestions(builder.remaining), builder)
        }

    /**
     * Yields no suggestions when there is no service or the source is not a player. Only listings
     * active at the current time are included.
     */
    private fun ownListingIds(): SuggestionProvider<class_2168> =
        SuggestionProvider { ctx, builder ->
            // Only the player's own active listings.
            val ids = service()?.let { service ->
                ctx.source.method_44023()?.let { player ->
                    service.book
                        .listingsOf(player.method_5845(), activeOnly = true, now = System.currentTimeMillis())
                        .map { it.id }
                }
            }.orEmpty()
            // The ids are handed over as strings, and the builder produces the suggestions from
            // them.
            class_2172.method_9265(ids, builder)
        }

    /**
     * Suggests ids of matches active for the player at the current time, and nothing when there is
     * no service or no player.
     */
    private fun ownMatchIds(): SuggestionProvider<class_2168> =
        SuggestionProvider { ctx, builder ->
            val ids = service()?.let { service ->
                ctx.source.method_44023()?.let { player ->
                    service.book.activeMatchesFor(player.method_5845(), System.currentTimeMillis()).map { it.id }
                }
            }.orEmpty()
            class_2172.method_9265(ids, builder)
        }

    /**
     * Offers the names of players on the server's current player list.
     */
    private fun onlinePlayerNames(): SuggestionProvider<class_2168> =
        SuggestionProvider { ctx, builder ->
            class_2172.method_9265(ctx.source.method_9211().method_3858().toList(), builder)
        }

    /**
     * Folds the name as [SpeciesAliases.normalize] does (gender signs to `f`/`m`, accents removed)
     * and keeps only ASCII letters, digits and `.`, `-`, `_`, `+`, so that a suggestion can be
     * typed unquoted into a command and still resolves to its species.
     */
    private fun typeable(speciesName: String): String =
        Normalizer.normalize(speciesName.replace('♀', 'f').replace('♂', 'm'), Normalizer.Form.NFD)
            .filter { (it.code < 0x80 && it.isLetterOrDigit()) || it == '.' || it == '-' || it == '_' || it == '+' }

    /**
     * BraveTix.service is read on every call instead of being cached. Each handler returns 0
     * when it is null.
     */
    private fun service(): BraveTixService? = BraveTix.service

    /**
     * Brigadier throws when asked for an argument that was not parsed on the path taken. Catching
     * that turns "not typed" into null, which lets one handler serve every depth of an optional
     * chain.
     */
    private fun optionalString(ctx: CommandContext<class_2168>, name: String): String? =
        try { StringArgumentType.getString(ctx, name) } catch (_: Throwable) { null }

    /**
     * Same absent-to-null read, used for min_ivs.
     */
    private fun optionalInt(ctx: CommandContext<class_2168>, name: String): Int? =
        try { IntegerArgumentType.getInteger(ctx, name) } catch (_: Throwable) { null }

    /**
     * Same absent-to-null read, used for shiny. An omitted flag stays null rather than false.
     */
    private fun optionalBool(ctx: CommandContext<class_2168>, name: String): Boolean? =
        try { BoolArgumentType.getBool(ctx, name) } catch (_: Throwable) { null }
}
