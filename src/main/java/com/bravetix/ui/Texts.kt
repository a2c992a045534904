/*
 * Builds the styled chat messages for a trade-exchange feature. Every status line starts with a
 * bracketed brand prefix followed by a coloured body. Listing rows combine an id, a side label, a
 * description of the wanted criteria or the offered Pokemon, a remaining-time phrase and a cancel
 * button. The object holds only fixed colour constants, so its functions can be called in any
 * order and each builds its result from its arguments alone. listingRow is the main composer and
 * draws on listingId, sideLabel, describeWant, describeHave, formatDuration and button.
 */
package com.bravetix.ui

import com.bravetix.domain.Listing
import com.bravetix.domain.ListingSide
import com.bravetix.domain.PokemonSnapshot
import com.bravetix.domain.WantCriteria
import net.minecraft.class_124
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_5250

/**
 * Chat formatting helpers.
 *
 * All output is built with MC's [class_5250] mutable-text API, so messages can carry
 * hover-text and click-to-run events.
 */
internal object Texts {
    /** Accent for the "Trade Exchange" brand mark. */
    private val BRAND_COLOUR = class_124.field_1075        // AQUA
    /** Colour for secondary, de-emphasised content. */
    private val MUTED = class_124.field_1080               // GRAY
    /** Colour for emphasised content, like Pokemon names. */
    private val EMPHASIS = class_124.field_1068            // WHITE
    /** Positive confirmation. */
    private val GOOD = class_124.field_1060                // GREEN
    /** Error/warning. */
    private val BAD = class_124.field_1061                 // RED
    /** Highlight for shiny Pokemon. */
    private val SHINY = class_124.field_1065               // GOLD

    fun prefix(): class_5250 =
        class_2561.method_43470("[").method_27692(MUTED)
            .method_10852(class_2561.method_43470("Trade Exchange").method_27692(BRAND_COLOUR))
            .method_10852(class_2561.method_43470("] ").method_27692(MUTED))

    fun info(body: class_2561): class_5250 =
        prefix().method_10852(body.method_27661().method_27692(EMPHASIS))

    fun info(body: String): class_5250 =
        info(class_2561.method_43470(body))

    fun success(body: String): class_5250 =
        prefix().method_10852(class_2561.method_43470(body).method_27692(GOOD))

    fun failure(body: String): class_5250 =
        prefix().method_10852(class_2561.method_43470(body).method_27692(BAD))

    fun muted(body: String): class_5250 =
        class_2561.method_43470(body).method_27692(MUTED)

    /**
     * The label is shown in square brackets. Clicking it runs command and hovering shows the hover
     * string. The colour defaults to the same value as GOOD.
     */
    fun button(
        label: String,
        command: String,
        hover: String,
        colour: class_124 = class_124.field_1060,
    ): class_5250 = class_2561.method_43470("[$label]").method_27696(
        class_2583.field_24360.method_10977(colour).method_10982(true)
            .method_10958(class_2558(class_2558.class_2559.field_11750, command))
            .method_10949(class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hover))),
    )

    fun listingId(id: String): class_5250 =
        class_2561.method_43470("#$id").method_27692(class_124.field_1054) // YELLOW

    fun describeWant(criteria: WantCriteria): class_5250 {
        val line = class_2561.method_43470(criteria.speciesName).method_27692(EMPHASIS)
        val qualifiers = buildList {
            // requireShiny has three states: true and false each add a qualifier, while null means
            // shininess does not matter and adds nothing.
            when (criteria.requireShiny) {
                true -> add("shiny")
                false -> add("non-shiny")
                null -> Unit
            }
            criteria.natureName?.let { add(it) }
            criteria.minIvs?.let { add("IVs $it+") }
            criteria.offeringName?.let { add("offering $it") }
        }
        // A want with no qualifiers is still marked explicitly, so a bare species renders as
        // "Pikachu (any)" rather than just the name.
        if (qualifiers.isNotEmpty()) {
            line.method_10852(muted(" (${qualifiers.joinToString(", ")})"))
        } else {
            line.method_10852(muted(" (any)"))
        }
        return line
    }

    fun describeHave(snapshot: PokemonSnapshot): class_5250 {
        val line = class_2561.method_43473()
        if (snapshot.shiny) {
            line.method_10852(class_2561.method_43470("✨ ").method_27692(SHINY))
        }
        line.method_10852(class_2561.method_43470(snapshot.speciesName).method_27692(EMPHASIS))
        snapshot.nickname?.let { nick -> line.method_10852(muted(" \"$nick\"")) }
        // Level and IV spread are always listed, so unlike describeWant the parenthesised part is
        // never empty; the nature is included only when it is known.
        val qualifiers = buildList {
            add("Lv${snapshot.level}")
            snapshot.natureName?.let { add(it) }
            add("IVs ${snapshot.ivSpread()}")
        }
        line.method_10852(muted(" (${qualifiers.joinToString(", ")})"))
        return line
    }

    /** Renders one listing as a clickable row, ending with a cancel button. */
    fun listingRow(listing: Listing, now: Long): class_5250 {
        val row = class_2561.method_43473()
            .method_10852(listingId(listing.id))
            .method_10852(class_2561.method_43470(" "))
            .method_10852(sideLabel(listing.side))
            .method_10852(class_2561.method_43470(" "))
        // Each side needs its own payload: WANT rows require non-null criteria and HAVE rows
        // require non-null offered, otherwise the !! throws a NullPointerException.
        when (listing.side) {
            ListingSide.WANT -> row.method_10852(describeWant(listing.criteria!!))
            ListingSide.HAVE -> {
                row.method_10852(describeHave(listing.offered!!))
                listing.seekingName?.let { row.method_10852(muted(" for $it")) }
            }
        }
        // The remaining time is expiresAt minus now in milliseconds, so a listing already past its
        // expiry shows "expires in moments".
        row.method_10852(muted(" - expires in " + formatDuration(listing.expiresAt - now)))
        row.method_10852(class_2561.method_43470(" "))
        // The cancel button embeds this listing's id in both the command and the hover text, so
        // clicking it targets exactly this row.
        row.method_10852(
            button(
                "cancel",
                "/pokewant cancel ${listing.id}",
                "Remove listing #${listing.id}",
                colour = class_124.field_1061, // RED
            ),
        )
        return row
    }

    fun sideLabel(side: ListingSide): class_5250 = when (side) {
        ListingSide.WANT -> class_2561.method_43470("WANT").method_27692(class_124.field_1076) // LIGHT_PURPLE
        ListingSide.HAVE -> class_2561.method_43470("HAVE").method_27692(class_124.field_1078) // BLUE
    }

    /**
     * Zero and negative counts share the "no completed trades yet" text, and exactly one trade
     * uses the singular form.
     */
    fun reputationBadge(completedTrades: Int): class_5250 = when {
        completedTrades <= 0 -> class_2561.method_43470(" (no completed trades yet)").method_27692(MUTED)
        completedTrades == 1 -> class_2561.method_43470(" (1 completed trade)").method_27692(MUTED)
        else -> class_2561.method_43470(" ($completedTrades completed trades)").method_27692(MUTED)
    }

    fun antiScamReminder(): class_5250 = prefix().method_10852(
        class_2561.method_43470(
            "Safety note: always finalise trades in Cobblemon's own trade screen, and check the Pokemon shown there matches what was promised. Nobody from this server needs your account details.",
        ).method_27692(class_124.field_1054), // YELLOW
    )

    fun formatDuration(millis: Long): String {
        // Zero or negative durations, which mean the listing has already expired, return before
        // any division.
        if (millis <= 0L) return "moments"
        // Integer division truncates, so 30,000 ms gives 0 minutes and returns "under a minute".
        val totalMinutes = millis / 60_000
        if (totalMinutes < 1) return "under a minute"
        val days = totalMinutes / (60 * 24)
        val hours = (totalMinutes / 60) % 24
        val minutes = totalMinutes % 60
        // Only the two largest units are shown. 90,061,000 ms is 1501 minutes, giving days 1,
        // hours 25 % 24 = 1 and minutes 1, which renders "1d 1h". 9,000,000 ms is 150 minutes,
        // which renders "2h 30m".
        return when {
            days > 0 -> if (hours > 0) "${days}d ${hours}h" else "${days}d"
            totalMinutes >= 60 -> if (minutes > 0) "${hours}h ${minutes}m" else "${hours}h"
            else -> "${minutes}m"
        }
    }
}
