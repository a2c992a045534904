/*
 * Runs a player trade exchange: commands add want and have listings to an in-memory ExchangeBook,
 * and each new listing is checked by MatchEngine against active listings of the opposite side. The
 * best candidate pair that has no active match yet becomes a PendingMatch, which both players hear
 * about in chat and optionally over a Discord webhook. Confirming a match re-checks the offered
 * Pokemon with PokemonLocator, then asks Cobblemon's TradeManager to send a native trade request;
 * that consumes the match but leaves both listings open. A later TradeEvent.Post records
 * reputation in the ReputationLedger and closes any listing for either traded Pokemon. tick() runs
 * expiry and pruning every MAINTENANCE_INTERVAL_TICKS calls, and save(force = false) writes the
 * book or the ledger only when that store's revision counter has moved since its last write.
 */
package com.bravetix.service

import com.cobblemon.mod.common.api.events.pokemon.TradeEvent
import com.cobblemon.mod.common.trade.TradeManager
import com.bravetix.BraveTix
import com.bravetix.config.BraveTixConfig
import com.bravetix.domain.ExchangeBook
import com.bravetix.domain.Listing
import com.bravetix.domain.ListingSide
import com.bravetix.domain.ListingStatus
import com.bravetix.domain.MatchCandidate
import com.bravetix.domain.MatchEngine
import com.bravetix.domain.PendingMatch
import com.bravetix.domain.ReputationLedger
import com.bravetix.domain.ShortIdGenerator
import com.bravetix.domain.WantCriteria
import com.bravetix.integration.LocateFailure
import com.bravetix.integration.LocateResult
import com.bravetix.integration.PokemonLocation
import com.bravetix.integration.PokemonLocator
import com.bravetix.integration.toSnapshot
import com.bravetix.notify.DiscordWebhook
import com.bravetix.notify.Notifier
import com.bravetix.store.ExchangeStorage
import com.bravetix.ui.Texts

import java.nio.file.Path
import java.util.UUID

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/**
 * Coordinates listings, matches, reputation and notifications. The command layer calls into this
 * class with the acting player.
 */
class BraveTixService(
    private val server: MinecraftServer,
    private val configPath: Path,
    private val storage: ExchangeStorage,
    private val webhook: DiscordWebhook,
    initialConfig: BraveTixConfig
) {
    /**
     * Replaced only through updateConfig, which stores the sanitized result; every method reads
     * this field afresh, so a change takes effect on the next call.
     */
    var config: BraveTixConfig = initialConfig
        private set

    /**
     * The book holds listings and pending matches, and the ledger holds completed-trade counts and
     * anti-scam reminder flags; each keeps its own revision counter that save compares below.
     */
    val book = ExchangeBook()
    val ledger = ReputationLedger()

    /**
     * Starting at -1 makes the first save write each store, unless load has synced these or the
     * store's revision is itself -1.
     */
    private var lastSavedBookRevision = -1L
    private var lastSavedLedgerRevision = -1L
    /**
     * Counts tick() calls since the last maintenance pass; it is reset to 0 whenever a pass runs.
     */
    private var ticksSinceMaintenance = 0

    /* lifecycle ******************************************************************************************** */

    fun load() {
        // loadInto fills the two instances created above rather than replacing them, so the public
        // book and ledger references stay valid.
        storage.loadInto(book, ledger)
        // What was just read is what is on disk - don't immediately rewrite it.
        lastSavedBookRevision = book.revision
        lastSavedLedgerRevision = ledger.revision
    }

    fun tick() {
        // With MAINTENANCE_INTERVAL_TICKS at 100, calls 1 to 99 return early; the 100th call
        // resets the counter and runs expiry, pruning and save.
        ticksSinceMaintenance++
        if (ticksSinceMaintenance < MAINTENANCE_INTERVAL_TICKS) {
            return
        }
        ticksSinceMaintenance = 0

        // One timestamp is shared by both expiry passes and by pruning, so all three agree on what
        // is due.
        val now = now()
        expireListings(now)
        expireMatches(now)
        // Closed listings are removed once their retention period has passed, which keeps the book
        // and the saved file from growing without bound.
        book.pruneClosedListings(now, config.closedListingRetentionMillis)
        // Writes only the stores whose revision changed because of the expiry or pruning above.
        save(force = false)
    }

    fun save(force: Boolean) {
        // Each store is tracked separately, so a ledger-only change such as an anti-scam flag does
        // not rewrite the listings. The saved revision is recorded only after the storage call
        // returns, so if it throws, the next save tries again.
        if (force || book.revision != lastSavedBookRevision) {
            storage.saveListings(book)
            lastSavedBookRevision = book.revision
        }
        if (force || ledger.revision != lastSavedLedgerRevision) {
            storage.saveReputation(ledger)
            lastSavedLedgerRevision = ledger.revision
        }
    }

    fun shutdown() {
        // force skips the revision checks, so both stores are written on shutdown even if nothing
        // changed.
        save(force = true)
    }

    fun onPlayerJoin(player: class_3222) {
        val now = now()
        // activeMatchesFor filters by the current time, so a match past its expiry that
        // maintenance has not yet removed is not counted here.
        val matches = book.activeMatchesFor(player.method_5845(), now)
        if (matches.isEmpty()) {
            return
        }
        Notifier.chat(
            player,
            Texts.info(
                class_2561.method_43470("You have ").method_10852(
                    class_2561.method_43470(matches.size.toString()).method_27692(class_124.field_1075)
                ).method_10852(class_2561.method_43470(if (matches.size == 1) " trade match waiting. " else " trade matches waiting. "))
                    .method_10852(
                        Texts.button("view", "/poketrade", "Show your pending trade matches", class_124.field_1075)
                    )
            )
        )
    }

    /* listing creation ************************************************************************************* */

    fun createWant(player: class_3222, criteria: WantCriteria): Int {
        // The budget check has already told the player why; commands return 1 on success and 0 on
        // refusal.
        if (!withinListingBudget(player)) {
            return 0
        }
        val now = now()
        // The listing expires listingExpiryMillis after creation; with a one-day setting,
        // expiresAt is now + 86,400,000.
        val listing = Listing(
            id = book.newListingId(),
            playerUuid = player.method_5845(),
            playerName = player.method_7334().name,
            side = ListingSide.WANT,
            createdAt = now,
            expiresAt = now + config.listingExpiryMillis,
            criteria = criteria
        )
        // The listing goes into the book before matching, so confirmMatch can look it up by id
        // later. It is not part of its own match pool, because the pool holds only the opposite
        // side.
        book.put(listing)
        Notifier.chat(
            player,
            Texts.info(
                class_2561.method_43473()
                    .method_10852(class_2561.method_43470("Listed want "))
                    .method_10852(Texts.listingId(listing.id))
                    .method_10852(class_2561.method_43470(": "))
                    .method_10852(Texts.describeWant(criteria))
                    .method_10852(Texts.muted(" - expires in ${Texts.formatDuration(config.listingExpiryMillis)}."))
            )
        )
        announceNewListing(listing)
        // Matching runs only when a listing is created, so existing listings are paired only when
        // a new listing of the opposite side arrives.
        surfaceMatchesFor(listing, now)
        // The new listing and any match it produced are written together.
        save(force = false)
        return 1
    }

    fun createHave(player: class_3222, location: PokemonLocation, seekingKey: String?, seekingName: String?): Int {
        if (!withinListingBudget(player)) {
            return 0
        }
        // The snapshot records the Pokemon as it is at listing time; confirmMatch re-checks it by
        // its UUID because the Pokemon may have moved or changed since.
        val offered = location.pokemon.toSnapshot()
        val now = now()

        // Only one active listing is allowed per Pokemon UUID; onTradeCompleted looks listings up
        // by the same key.
        val already = book.activeListingsForPokemon(offered.pokemonUuid, now)
        if (already.isNotEmpty()) {
            Notifier.chat(
                player,
                Texts.failure(
                    "That Pokemon is already listed as #${already.first().id}. " +
                        "Cancel that listing first if you want to change its terms."
                )
            )
            return 0
        }

        val listing = Listing(
            id = book.newListingId(),
            playerUuid = player.method_5845(),
            playerName = player.method_7334().name,
            side = ListingSide.HAVE,
            createdAt = now,
            expiresAt = now + config.listingExpiryMillis,
            offered = offered,
            storageReference = location.reference,
            seekingKey = seekingKey,
            seekingName = seekingName
        )
        book.put(listing)

        val line = class_2561.method_43473()
            .method_10852(class_2561.method_43470("Listed "))
            .method_10852(Texts.listingId(listing.id))
            .method_10852(class_2561.method_43470(": "))
            .method_10852(Texts.describeHave(offered))
        // Only the display name is shown; seekingKey is stored on the listing without being echoed
        // to the player.
        if (seekingName != null) {
            line.method_10852(Texts.muted(" looking for $seekingName"))
        }
        line.method_10852(Texts.muted(" from your ${location.description}."))
        Notifier.chat(player, Texts.info(line))

        // A PC Pokemon is still accepted here with a warning; the party requirement is enforced
        // later in confirmMatch.
        if (!location.inParty) {
            Notifier.chat(
                player,
                Texts.info(
                    class_2561.method_43470(
                        "Heads up: Cobblemon's trade screen only exchanges Pokemon from your party, " +
                            "so move this one into your party before you confirm a match."
                    ).method_27692(class_124.field_1054)
                )
            )
        }

        announceNewListing(listing)
        surfaceMatchesFor(listing, now)
        save(force = false)
        return 1
    }

    /**
     * The limit is strict: with a maximum of 5, a player holding 4 active listings may add one
     * more, and at 5 the request is refused. A maximum of 0 refuses every listing.
     */
    private fun withinListingBudget(player: class_3222): Boolean {
        val active = book.activeCountFor(player.method_5845(), now())
        if (active < config.maxActiveListingsPerPlayer) {
            return true
        }
        Notifier.chat(
            player,
            Texts.failure(
                "You already have $active active listings (the limit is ${config.maxActiveListingsPerPlayer}). " +
                    "Cancel one with /pokewant cancel <id>."
            )
        )
        return false
    }

    /* queries ********************************************************************************************** */

    fun showListings(player: class_3222): Int {
        val now = now()
        // Listings are sorted oldest first by creation time.
        val listings = book.listingsOf(player.method_5845(), activeOnly = true, now = now)
            .sortedBy { it.createdAt }
        if (listings.isEmpty()) {
            Notifier.chat(player, Texts.info("You have no active listings. Try /pokewant <species> or /pokehave <slot>."))
            return 0
        }
        // The header shows usage against the limit, for example "(3/5)".
        Notifier.chat(player, Texts.info("Your active listings (${listings.size}/${config.maxActiveListingsPerPlayer}):"))
        for (listing in listings) {
            Notifier.chat(player, Texts.listingRow(listing, now))
        }
        val matches = book.activeMatchesFor(player.method_5845(), now)
        if (matches.isNotEmpty()) {
            Notifier.chat(
                player,
                Texts.info(
                    class_2561.method_43470("You have ${matches.size} pending match(es). ").method_10852(
                        Texts.button("view", "/poketrade", "Show pending matches", class_124.field_1075)
                    )
                )
            )
        }
        return listings.size
    }

    fun showPendingMatches(player: class_3222): Int {
        val now = now()
        val matches = book.activeMatchesFor(player.method_5845(), now)
        if (matches.isEmpty()) {
            Notifier.chat(player, Texts.info("You have no pending trade matches."))
            return 0
        }

        Notifier.chat(player, Texts.info("Pending trade matches:"))
        for (match in matches) {
            // A match whose listing is missing is skipped rather than ending the whole list, but
            // the returned count still includes it.
            val want = book.listing(match.wantListingId) ?: continue
            val have = book.listing(match.haveListingId) ?: continue
            // The viewer's role decides whose name and reputation appear. The Pokemon shown always
            // comes from the have listing, whichever side the viewer is on.
            val viewerIsWanter = match.wantPlayerUuid == player.method_5845()
            val counterpart = if (viewerIsWanter) have.playerName else want.playerName
            val counterpartUuid = if (viewerIsWanter) match.havePlayerUuid else match.wantPlayerUuid

            Notifier.chat(
                player,
                class_2561.method_43473()
                    .method_10852(Texts.listingId(match.id))
                    .method_10852(Texts.muted(" with "))
                    .method_10852(class_2561.method_43470(counterpart).method_27692(class_124.field_1075))
                    .method_10852(Texts.reputationBadge(ledger.completedTrades(counterpartUuid)))
                    .method_10852(class_2561.method_43470(" - "))
                    .method_10852(Texts.describeHave(have.offered!!))
                    .method_10852(class_2561.method_43470(" "))
                    .method_10852(
                        Texts.button(
                            "confirm",
                            "/poketrade confirm ${match.id}",
                            "Ask $counterpart to open Cobblemon's trade screen"
                        )
                    )
                    .method_10852(class_2561.method_43470(" "))
                    .method_10852(
                        Texts.button(
                            "dismiss",
                            "/poketrade dismiss ${match.id}",
                            "Dismiss this match",
                            class_124.field_1061
                        )
                    )
            )
        }
        return matches.size
    }

    /* mutation ********************************************************************************************* */

    fun cancelListing(player: class_3222, rawId: String): Int {
        // The normalized id is used both for the lookup and in every message echoed back.
        val id = ShortIdGenerator.normalize(rawId)
        val listing = book.listing(id)
        // A listing owned by another player gets the same reply as an id that does not exist.
        if (listing == null || listing.playerUuid != player.method_5845()) {
            Notifier.chat(player, Texts.failure("You have no listing #$id."))
            return 0
        }
        // A listing that is already closed is refused without changing or saving anything.
        if (!listing.status.isOpen) {
            Notifier.chat(player, Texts.failure("Listing #$id is already closed."))
            return 0
        }
        // Closing the listing also drops the matches that reference it.
        book.close(id, ListingStatus.CANCELLED)
        Notifier.chat(player, Texts.success("Cancelled listing #$id."))
        save(force = false)
        return 1
    }

    fun dismissMatch(player: class_3222, rawId: String): Int {
        val id = ShortIdGenerator.normalize(rawId)
        val match = book.match(id)
        if (match == null || !match.involves(player.method_5845())) {
            Notifier.chat(player, Texts.failure("No pending match #$id."))
            return 0
        }
        // Only the match is removed. Both listings stay in the pool and can be matched again when
        // a later listing of the opposite side arrives.
        book.removeMatch(id)
        Notifier.chat(player, Texts.success("Dismissed match #$id. Your listings are still active."))
        save(force = false)
        return 1
    }

    /* matching ********************************************************************************************* */

    /**
     * Look for a partner for [listing] and, on the best candidate, open a match. Matches are
     * surfaced to players, never auto-traded.
     */
    private fun surfaceMatchesFor(listing: Listing, now: Long) {
        // The pool holds active listings of the opposite side, and MatchEngine turns it into
        // scored candidates.
        val pool = book.activeListings(listing.side.opposite, now)
        val candidates = MatchEngine.findMatches(listing, pool, now)
        if (candidates.isEmpty()) {
            return
        }

        // Open a single match against the best candidate that has no active match yet. The other
        // candidates stay listed and the player is told how many more are available.
        val best = candidates.firstOrNull { !book.hasActiveMatchFor(it.want.id, it.have.id, now) } ?: return
        val match = PendingMatch(
            id = book.newMatchId(),
            wantListingId = best.want.id,
            haveListingId = best.have.id,
            wantPlayerUuid = best.want.playerUuid,
            havePlayerUuid = best.have.playerUuid,
            createdAt = now,
            expiresAt = now + config.matchConfirmTimeoutMillis,
            score = best.score
        )
        book.put(match)
        // The count includes candidates skipped because they already had a match. With 3
        // candidates and the first one skipped, the second is matched and "2 other" is reported.
        notifyMatch(match, best, otherCandidates = candidates.size - 1)
        announceMatch(match, best)
    }

    private fun notifyMatch(match: PendingMatch, candidate: MatchCandidate, otherCandidates: Int) {
        val want = candidate.want
        val have = candidate.have
        val confirmCommand = "/poketrade confirm ${match.id}"

        // A player who is offline gets no chat or title now; onPlayerJoin later reports any of
        // their matches that are still active.
        val wanter = Notifier.online(server, match.wantPlayerUuid)
        val haver = Notifier.online(server, match.havePlayerUuid)
        // The candidate's want side comes from createWant, which sets criteria, and its have side
        // comes from createHave, which sets offered; both !! rely on this.
        val offered = have.offered!!
        val criteria = want.criteria!!

        if (wanter != null) {
            val body = class_2561.method_43473()
                .method_10852(class_2561.method_43470("Match for your want "))
                .method_10852(Texts.listingId(want.id))
                .method_10852(class_2561.method_43470(" - "))
                .method_10852(class_2561.method_43470(have.playerName).method_27692(class_124.field_1075))
                .method_10852(Texts.reputationBadge(ledger.completedTrades(match.havePlayerUuid)))
                .method_10852(class_2561.method_43470(" has "))
                .method_10852(Texts.describeHave(offered))
            // What the haver is seeking in return is shown only in the wanter's message.
            have.seekingName?.let {
                body.method_10852(Texts.muted(" and is looking for $it"))
            }
            Notifier.chat(wanter, Texts.info(body))
            sendConfirmLine(wanter, confirmCommand, have.playerName, otherCandidates)
            if (config.showTitleOnMatch) {
                Notifier.title(
                    wanter,
                    class_2561.method_43470("Trade match!").method_27692(class_124.field_1075),
                    Texts.describeHave(offered)
                )
            }
            Notifier.chime(wanter)
        }

        if (haver != null) {
            Notifier.chat(
                haver,
                Texts.info(
                    class_2561.method_43473()
                        .method_10852(class_2561.method_43470("Your listing "))
                        .method_10852(Texts.listingId(have.id))
                        .method_10852(class_2561.method_43470(" matches what "))
                        .method_10852(class_2561.method_43470(want.playerName).method_27692(class_124.field_1075))
                        .method_10852(Texts.reputationBadge(ledger.completedTrades(match.wantPlayerUuid)))
                        .method_10852(class_2561.method_43470(" is looking for: "))
                        .method_10852(Texts.describeWant(criteria))
                )
            )
            sendConfirmLine(haver, confirmCommand, want.playerName, otherCandidates)
            if (config.showTitleOnMatch) {
                Notifier.title(
                    haver,
                    class_2561.method_43470("Trade match!").method_27692(class_124.field_1075),
                    Texts.describeWant(criteria)
                )
            }
            Notifier.chime(haver)
        }
    }

    /**
     * Each side gets the same confirm command, so either player can start the native trade.
     */
    private fun sendConfirmLine(player: class_3222, confirmCommand: String, counterpart: String, otherCandidates: Int) {
        Notifier.chat(
            player,
            class_2561.method_43473()
                .method_10852(
                    Texts.button(
                        "Confirm trade",
                        confirmCommand,
                        "Ask $counterpart to open Cobblemon's trade screen"
                    )
                )
                .method_10852(
                    Texts.muted(
                        " - opens Cobblemon's own trade screen. You both need to be near each other."
                    )
                )
        )
        // The hint about other candidates appears only when at least one exists.
        if (otherCandidates > 0) {
            Notifier.chat(
                player,
                Texts.muted("  ($otherCandidates other possible match(es) are still on the book.)")
            )
        }
    }

    /* confirmation ***************************************************************************************** */

    /**
     * Confirm a match: re-validate the offered Pokemon with its owner, then ask Cobblemon's own
     * trade subsystem to open the native trade screen. Returns 1 when the native request was
     * dispatched.
     */
    fun confirmMatch(player: class_3222, rawId: String): Int {
        val now = now()
        val id = ShortIdGenerator.normalize(rawId)
        val match = book.match(id)
        // Same check as dismissMatch: a match that does not involve the caller gets the same reply
        // as a missing one.
        if (match == null || !match.involves(player.method_5845())) {
            Notifier.chat(player, Texts.failure("No pending match #$id."))
            return 0
        }
        // An expired match is removed here instead of waiting for the next maintenance pass.
        if (!match.isActiveAt(now)) {
            book.removeMatch(id)
            Notifier.chat(player, Texts.failure("Match #$id has expired."))
            return 0
        }

        val want = book.listing(match.wantListingId)
        val have = book.listing(match.haveListingId)
        // If either listing is gone or inactive, only the match is dropped; the surviving listing
        // is left as it is.
        if (want == null || have == null || !want.isActiveAt(now) || !have.isActiveAt(now)) {
            book.removeMatch(id)
            Notifier.chat(player, Texts.failure("One of the listings behind match #$id is no longer active."))
            save(force = false)
            return 0
        }

        // If counterpartOf yields null, the method returns 0 without sending a message.
        val counterpartUuid = match.counterpartOf(player.method_5845()) ?: return 0
        val counterpart = Notifier.online(server, counterpartUuid)
        // The match stays open while the counterpart is offline, and the message gives the
        // remaining time, calculated as expiresAt minus now.
        if (counterpart == null) {
            Notifier.chat(
                player,
                Texts.failure(
                    "The other player is offline right now. The match stays open for " +
                        Texts.formatDuration(match.expiresAt - now) + "."
                )
            )
            return 0
        }

        // Re-validate the offered Pokemon with its owner before opening the trade screen.
        val haver = if (match.havePlayerUuid == player.method_5845()) player else counterpart
        // The snapshot stores the UUID as text; if that text does not parse, the listing is
        // invalidated and the match dropped, the same as a failed lookup.
        val offeredUuid = runCatching { UUID.fromString(have.offered!!.pokemonUuid) }.getOrNull()
        if (offeredUuid == null) {
            invalidateHaveListing(have, haver, player, "its stored reference is unreadable")
            book.removeMatch(id)
            save(force = false)
            return 0
        }

        // revalidate receives allowPcListings, so turning PC listings off after a listing was made
        // can fail it here with PC_LISTINGS_DISABLED.
        when (val located = PokemonLocator.revalidate(haver, offeredUuid, config.allowPcListings)) {
            is LocateResult.Failed -> {
                invalidateHaveListing(have, haver, player, describeRevalidationFailure(located))
                book.removeMatch(id)
                save(force = false)
                return 0
            }
            is LocateResult.Found -> {
                // Here the listing and the match are both kept, so the player can confirm again
                // after moving the Pokemon.
                if (!located.location.inParty) {
                    // Cobblemon's trade screen cannot touch a PC Pokemon, so this cannot be
                    // completed natively. Tell the right person and do not consume the match.
                    Notifier.chat(
                        haver,
                        Texts.failure(
                            "Move ${have.offered!!.speciesName} into your party before confirming - " +
                                "Cobblemon's trade screen can only exchange party Pokemon. " +
                                "It is currently in your ${located.location.description}."
                        )
                    )
                    // Reference comparison: the confirmer is told separately only when they are
                    // not the haver.
                    if (haver !== player) {
                        Notifier.chat(
                            player,
                            Texts.info(
                                "${haver.method_7334().name} needs to move that Pokemon into their party first - they have been told."
                            )
                        )
                    }
                    return 0
                }
            }
        }

        return openNativeTrade(player, counterpart, match, id)
    }

    private fun openNativeTrade(initiator: class_3222, target: class_3222, match: PendingMatch, matchId: String): Int {
        // The confirming player becomes the initiator, and the counterpart the target, of a
        // request that lasts nativeTradeRequestExpirySeconds.
        val request = TradeManager.TradeRequest(
            initiator,
            target,
            config.nativeTradeRequestExpirySeconds
        )
        val accepted = TradeManager.sendRequest(request)
        // If Cobblemon refuses the request, the match stays open so the player can retry.
        if (!accepted) {
            Notifier.chat(
                initiator,
                Texts.failure(
                    "Cobblemon would not open the trade. You usually need to be standing near " +
                        "${target.method_7334().name}, and neither of you can be in a battle or another trade."
                )
            )
            return 0
        }

        // The reminder is sent only after a request was actually dispatched.
        maybeSendAntiScamReminder(initiator)

        // The listing is read again and may be null; in that case the hint about the offered
        // Pokemon is skipped.
        val have = book.listing(match.haveListingId)
        Notifier.chat(
            initiator,
            Texts.success(
                "Trade request sent to ${target.method_7334().name}. Once they accept, pick your Pokemon " +
                    "in the trade screen and check theirs before accepting."
            )
        )
        // Tell the initiator which Pokemon is on the offering side.
        have?.offered?.let { offered ->
            val forInitiator = match.havePlayerUuid == initiator.method_5845()
            // A nickname of Sparky becomes the suffix ` "Sparky"`; with no nickname the suffix is
            // empty.
            val nickname = offered.nickname?.let { " \"$it\"" } ?: ""
            Notifier.chat(
                initiator,
                Texts.muted(
                    if (forInitiator) "  You are offering ${offered.speciesName}$nickname."
                    else "  Look for ${offered.speciesName}$nickname (${offered.ivSpread()}) on their side."
                )
            )
        }

        // Consume the match so a second confirm cannot reopen the request; the listings stay open.
        book.removeMatch(matchId)
        // Removing the match changes the book's revision, so this save writes it.
        save(force = false)
        return 1
    }

    /**
     * Known reasons get fixed wording. Any other reason uses the locator's detail text, or a
     * generic phrase when that is null.
     */
    private fun describeRevalidationFailure(failed: LocateResult.Failed): String = when (failed.reason) {
        LocateFailure.NOT_OWNED -> "it is no longer in their party or PC"
        LocateFailure.NOT_TRADEABLE -> "it has been marked untradeable"
        LocateFailure.PC_LISTINGS_DISABLED -> "PC listings are disabled on this server"
        else -> failed.detail ?: "it could not be verified"
    }

    private fun invalidateHaveListing(listing: Listing, owner: class_3222, confirmer: class_3222, reason: String) {
        // Because it is closed as INVALIDATED, this listing is no longer active and drops out of
        // future match pools.
        book.close(listing.id, ListingStatus.INVALIDATED)
        Notifier.chat(
            owner,
            Texts.failure("Listing #${listing.id} (${listing.offered?.speciesName}) has been cancelled because $reason.")
        )
        // When the confirmer is not the owner, both players learn why the trade stopped.
        if (confirmer !== owner) {
            Notifier.chat(
                confirmer,
                Texts.failure(
                    "That trade cannot go ahead: ${listing.offered?.speciesName} is no longer available ($reason). " +
                        "The listing has been removed."
                )
            )
        }
    }

    /**
     * The reminder depends both on the config switch and on a one-time flag per player held in the
     * ledger.
     */
    private fun maybeSendAntiScamReminder(player: class_3222) {
        if (!config.antiScamReminder) {
            return
        }
        // markAntiScamReminderSeen returns true only on the first call for a player, so the
        // reminder is shown once per player for as long as the ledger keeps that flag.
        val firstTime = ledger.markAntiScamReminderSeen(player.method_5845(), player.method_7334().name)
        if (firstTime) {
            Notifier.chat(player, Texts.antiScamReminder())
        }
    }

    /* expiry *********************************************************************************************** */

    private fun expireListings(now: Long) {
        // expireDueListings returns the listings it has just expired; owners who are offline are
        // skipped and are not told later.
        for (listing in book.expireDueListings(now)) {
            val owner = Notifier.online(server, listing.playerUuid) ?: continue
            val what = when (listing.side) {
                // The species name comes from the side-specific data when present, and from the
                // listing's own speciesName otherwise.
                ListingSide.WANT -> listing.criteria?.speciesName ?: listing.speciesName
                ListingSide.HAVE -> listing.offered?.speciesName ?: listing.speciesName
            }
            Notifier.chat(
                owner,
                Texts.info(
                    class_2561.method_43470("Your ")
                        .method_10852(Texts.sideLabel(listing.side))
                        .method_10852(class_2561.method_43470(" listing "))
                        .method_10852(Texts.listingId(listing.id))
                        .method_10852(class_2561.method_43470(" ($what) expired without a match."))
                )
            )
        }
    }

    private fun expireMatches(now: Long) {
        // Both players in an expired match are told, if they are online; their listings are not
        // touched.
        for (match in book.expireDueMatches(now)) {
            for (uuid in listOf(match.wantPlayerUuid, match.havePlayerUuid)) {
                Notifier.online(server, uuid)?.let { player ->
                    Notifier.chat(
                        player,
                        Texts.muted(
                            "[Trade Exchange] Match #${match.id} expired without confirmation. Your listings are still active."
                        )
                    )
                }
            }
        }
    }

    /* external trade events ******************************************************************************** */

    /**
     * Hooked to Cobblemon's TradeEvent.Post. Completed trades update reputation and close any of
     * our listings that depended on one of the traded Pokemon.
     */
    fun onTradeCompleted(event: TradeEvent.Post) {
        val now = now()
        // Each completed Cobblemon trade credits both participants, whether or not it began from a
        // match here.
        for (participant in listOf(event.tradeParticipant1, event.tradeParticipant2)) {
            ledger.recordCompletedTrade(participant.uuid.toString(), participant.name.string, now)
        }

        val tradedPokemon = listOf(
            event.tradeParticipant1Pokemon.uuid.toString(),
            event.tradeParticipant2Pokemon.uuid.toString()
        )
        // Every active listing for either traded Pokemon is closed as FULFILLED, and its owner is
        // told if they are online.
        for (pokemonUuid in tradedPokemon) {
            for (listing in book.activeListingsForPokemon(pokemonUuid, now)) {
                book.close(listing.id, ListingStatus.FULFILLED)
                Notifier.online(server, listing.playerUuid)?.let { player ->
                    Notifier.chat(
                        player,
                        Texts.success(
                            "Listing #${listing.id} (${listing.offered?.speciesName}) closed - that Pokemon has been traded."
                        )
                    )
                }
            }
        }
        // Writes the ledger change from the loop above, and the book too if any listing was
        // closed.
        save(force = false)
    }

    /* config application *********************************************************************************** */

    fun updateConfig(mutator: (BraveTixConfig) -> BraveTixConfig): BraveTixConfig {
        // The mutator receives the current config and its result is sanitized before being stored.
        // If writing the file fails, the error is logged but the new config stays in effect in
        // memory.
        config = mutator(config).sanitized()
        runCatching { BraveTixConfig.save(configPath, config) }
            .onFailure { BraveTix.LOGGER.error("Could not save config to {}", configPath, it) }
        return config
    }

    /* webhook ********************************************************************************************** */

    private fun announceNewListing(listing: Listing) {
        // Both the master webhook switch and the per-event switch must be on.
        if (!config.webhookEnabled || !config.webhookOnNewListing) {
            return
        }
        val verb = when (listing.side) {
            ListingSide.WANT -> "is looking for"
            ListingSide.HAVE -> "is offering"
        }

        // Fields appear in a fixed order, and criteria fields only when set: requireShiny false
        // gives "Shiny: excluded", and null leaves the field out.
        val fields = buildList {
            listing.criteria?.let { criteria ->
                criteria.requireShiny?.let { add("Shiny" to (if (it) "required" else "excluded")) }
                criteria.natureName?.let { add("Nature" to it) }
                // A minIvs of 25 becomes "25 in every stat".
                criteria.minIvs?.let { add("Minimum IVs" to "$it in every stat") }
                criteria.offeringName?.let { add("Offering" to it) }
            }
            listing.offered?.let { offered ->
                add("Level" to offered.level.toString())
                if (offered.shiny) {
                    add("Shiny" to "yes")
                }
                offered.natureName?.let { add("Nature" to it) }
                add("IVs" to offered.ivSpread())
            }
            listing.seekingName?.let { add("Wants in return" to it) }
            add("Listing" to "#${listing.id}")
        }

        // Sending is only queued here; the accepted flag that enqueue returns is not checked.
        webhook.enqueue(
            url = config.discordWebhookUrl,
            payload = DiscordWebhook.embedPayload(
                title = if (listing.side == ListingSide.WANT) "New want listing" else "New offer",
                description = "**${listing.playerName}** $verb **${listing.speciesName}**",
                colour = DiscordWebhook.COLOUR_NEW_LISTING,
                fields = fields
            ),
            description = "new listing #${listing.id}"
        )
    }

    private fun announceMatch(match: PendingMatch, candidate: MatchCandidate) {
        if (!config.webhookEnabled || !config.webhookOnMatch) {
            return
        }
        // The candidate's have side comes from createHave, which sets offered.
        val offered = candidate.have.offered!!
        webhook.enqueue(
            url = config.discordWebhookUrl,
            payload = DiscordWebhook.embedPayload(
                title = "Trade match found",
                description = "**${candidate.want.playerName}** and **${candidate.have.playerName}** " +
                    "have been matched on **${offered.speciesName}**.",
                colour = DiscordWebhook.COLOUR_MATCH,
                fields = listOf(
                    "Pokemon" to buildString {
                        // A shiny level-42 Eevee is written as "Shiny Eevee (Lv42)".
                        if (offered.shiny) {
                            append("Shiny ")
                        }
                        append(offered.speciesName)
                        append(" (Lv${offered.level})")
                    },
                    "IVs" to offered.ivSpread(),
                    "Match" to "#${match.id}"
                )
            ),
            description = "match #${match.id}"
        )
    }

    /** Send a one-off test message. Returns whether it was accepted onto the queue. */
    fun sendWebhookTest(): Boolean {
        // Returns false without queueing when webhooks are off; otherwise it returns whether
        // enqueue accepted the message.
        if (!config.webhookEnabled) {
            return false
        }
        // A blank server name is replaced with a generic phrase in the message.
        val serverName = server.method_3818()
        return webhook.enqueue(
            url = config.discordWebhookUrl,
            payload = DiscordWebhook.embedPayload(
                title = "Trade Exchange connected",
                description = "This channel will receive new listings and matches from " +
                    "`${serverName.ifBlank { "this Minecraft server" }}`.",
                colour = 0x5865F2
            ),
            description = "webhook test"
        )
    }

    /**
     * Wall-clock milliseconds; every createdAt, expiresAt and activity check in this class uses
     * this clock.
     */
    private fun now(): Long = System.currentTimeMillis()

    /**
     * At Minecraft's standard 20 ticks per second, 100 ticks is about five seconds between
     * maintenance passes.
     */
    companion object {
        // Expiry and pruning run once every this many server ticks.
        private const val MAINTENANCE_INTERVAL_TICKS = 100
    }
}
