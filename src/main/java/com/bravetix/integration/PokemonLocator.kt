/*
 * Turns a player-typed Pokemon reference into a LocateResult by trying the UUID form, then the
 * `pc:` form, then a party slot, with every successful path ending in verify, which applies the PC
 * policy and Cobblemon's tradeable flag. Each lookup reads the calling player's party and PC
 * afresh; nothing is cached between calls. findByUuid and listAll walk the party first and then
 * the boxes in index order. They build the same `party:N` and `pc:B:S` strings that locate parses,
 * so any location's reference can be fed back into locate. Two extension functions at the end copy
 * a Pokemon into a PokemonSnapshot and map each StatId to Cobblemon's Stats.
 */
package com.bravetix.integration

import com.cobblemon.mod.common.api.storage.party.PartyPosition
import com.cobblemon.mod.common.api.storage.pc.PCPosition
import com.cobblemon.mod.common.util.party
import com.cobblemon.mod.common.util.pc
import net.minecraft.class_3222
import java.util.UUID
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import com.bravetix.domain.PokemonSnapshot
import com.bravetix.domain.SpeciesAliases
import com.bravetix.domain.StatId

/**
 * Sole gateway to Cobblemon player storage. Resolves party slots (1-6 on the wire, zero-based
 * internally), `pc:<box>:<slot>` references (1-based) and raw Pokemon UUIDs, always against the
 * player's own live data — a reference can never point at another player's Pokemon.
 */
object PokemonLocator {

    /**
     * Upper bound of the 1-based party slot range; the loops use it zero-based as 0 until 6.
     */
    private const val PARTY_SLOTS = 6

    /** Resolve [rawReference] for [player], enforcing [allowPc] and tradeability. */
    fun locate(player: class_3222, rawReference: String, allowPc: Boolean): LocateResult {
        // Surrounding whitespace is dropped before any parsing, so a blank or whitespace-only
        // input fails here as malformed.
        val reference = rawReference.trim()
        if (reference.isEmpty()) {
            return LocateResult.Failed(LocateFailure.MALFORMED_REFERENCE)
        }
        // Prefix checks and number parsing use this lowercased copy, so "PC:1:2" and "Party:3" are
        // accepted; the UUID attempt above still parses the trimmed original.
        val lower = reference.lowercase()

        // Raw UUID form.
        runCatching { UUID.fromString(reference) }.getOrNull()?.let { uuid ->
            val location = findByUuid(player, uuid)
                ?: return LocateResult.Failed(LocateFailure.NOT_OWNED)
            // A UUID can resolve to a box slot, so verify still applies the PC policy to this
            // path.
            return verify(location, allowPc)
        }

        if (lower.startsWith("pc:")) {
            // The `pc:` form is refused before its numbers are parsed, so with PC listings off
            // even a malformed `pc:` reference reports PC_LISTINGS_DISABLED.
            if (!allowPc) return LocateResult.Failed(LocateFailure.PC_LISTINGS_DISABLED)
            // For "pc:2:14" this yields ["2", "14"]; "pc:2" or "pc:1:2:3" give the wrong part
            // count and fail with the format hint.
            val parts = lower.removePrefix("pc:").split(":")
            if (parts.size != 2) {
                return LocateResult.Failed(
                    LocateFailure.MALFORMED_REFERENCE,
                    "PC references look like pc:<box>:<slot>, for example pc:1:14",
                )
            }
            // Non-numeric parts fail as malformed here; numeric values outside the valid range are
            // caught later in locatePc as OUT_OF_RANGE.
            val box = parts[0].toIntOrNull()
                ?: return LocateResult.Failed(LocateFailure.MALFORMED_REFERENCE)
            val slot = parts[1].toIntOrNull()
                ?: return LocateResult.Failed(LocateFailure.MALFORMED_REFERENCE)
            return locatePc(player, box, slot, allowPc)
        }

        // The `party:` prefix is optional, so "3" and "party:3" both resolve to slot 3.
        val partySlot = if (lower.startsWith("party:")) lower.removePrefix("party:") else lower
        val slotNumber = partySlot.toIntOrNull()
            ?: return LocateResult.Failed(
                LocateFailure.MALFORMED_REFERENCE,
                "Use a party slot (1-6), pc:<box>:<slot>, or a Pokemon UUID",
            )
        return locateParty(player, slotNumber, allowPc)
    }

    /** Resolve a 1-6 party slot (1-based on the wire). */
    fun locateParty(player: class_3222, oneBasedSlot: Int, allowPc: Boolean = true): LocateResult {
        // Zero, negative and values above 6 are rejected before the storage is touched.
        if (oneBasedSlot !in 1..PARTY_SLOTS) {
            return LocateResult.Failed(LocateFailure.OUT_OF_RANGE, "Party slots are 1-$PARTY_SLOTS")
        }
        // The wire slot is 1-based and PartyPosition is zero-based, so slot 3 reads
        // PartyPosition(2).
        val pokemon = player.party().get(PartyPosition(oneBasedSlot - 1))
            ?: return LocateResult.Failed(LocateFailure.EMPTY_SLOT, "Party slot $oneBasedSlot is empty")
        return verify(
            PokemonLocation(pokemon, "party:$oneBasedSlot", "party slot $oneBasedSlot", inParty = true),
            allowPc,
        )
    }

    /** Resolve a PC box/slot pair (1-based on the wire). */
    fun locatePc(player: class_3222, oneBasedBox: Int, oneBasedSlot: Int, allowPc: Boolean): LocateResult {
        val pc = player.pc()
        // The box range comes from this player's PC, so a PC with 8 boxes accepts boxes 1 to 8.
        if (oneBasedBox !in 1..pc.boxes.size) {
            return LocateResult.Failed(LocateFailure.OUT_OF_RANGE, "Your PC has ${pc.boxes.size} boxes")
        }
        if (oneBasedSlot !in 1..30) {
            return LocateResult.Failed(LocateFailure.OUT_OF_RANGE, "PC slots are 1-30")
        }
        // Both indices drop by one: "pc:2:14" reads PCPosition(1, 13).
        val pokemon = pc.get(PCPosition(oneBasedBox - 1, oneBasedSlot - 1))
            ?: return LocateResult.Failed(
                LocateFailure.EMPTY_SLOT,
                "PC box $oneBasedBox slot $oneBasedSlot is empty",
            )
        return verify(
            PokemonLocation(
                pokemon,
                "pc:$oneBasedBox:$oneBasedSlot",
                "PC box $oneBasedBox, slot $oneBasedSlot",
                inParty = false,
            ),
            allowPc,
        )
    }

    /** Scan the player's party and PC for a Pokemon UUID. Returns null when not owned. */
    fun findByUuid(player: class_3222, pokemonUuid: UUID): PokemonLocation? {
        // The party is scanned before the PC, so if the same UUID appears in both, the party
        // location is the one returned.
        val party = player.party()
        for (slot in 0 until PARTY_SLOTS) {
            val pokemon = party.get(PartyPosition(slot))
            if (pokemon != null && pokemon.uuid == pokemonUuid) {
                return PokemonLocation(pokemon, "party:${slot + 1}", "party slot ${slot + 1}", inParty = true)
            }
        }
        val pc = player.pc()
        // The return inside this lambda exits findByUuid itself, which ends the scan at the first
        // match.
        pc.boxes.forEachIndexed { boxIndex, box ->
            for (slot in 0 until 30) {
                val pokemon = box.get(slot)
                if (pokemon != null && pokemon.uuid == pokemonUuid) {
                    return PokemonLocation(
                        pokemon,
                        "pc:${boxIndex + 1}:${slot + 1}",
                        "PC box ${boxIndex + 1}, slot ${slot + 1}",
                        inParty = false,
                    )
                }
            }
        }
        return null
    }

    /**
     * Re-check ownership and tradeability by UUID. A Pokemon that moved resolves to its new
     * location; one that left the player's storage or became untradable fails.
     */
    fun revalidate(player: class_3222, pokemonUuid: UUID, allowPc: Boolean): LocateResult {
        // Looking the Pokemon up again by UUID means a move between slots is tolerated, and the
        // returned reference points at its current slot.
        val location = findByUuid(player, pokemonUuid) ?: return LocateResult.Failed(LocateFailure.NOT_OWNED)
        return verify(location, allowPc)
    }

    /**
     * Both checks run in a fixed order: a PC Pokemon under a party-only policy reports
     * PC_LISTINGS_DISABLED even when it is also untradable.
     */
    private fun verify(location: PokemonLocation, allowPc: Boolean): LocateResult {
        if (!location.inParty && !allowPc) {
            return LocateResult.Failed(LocateFailure.PC_LISTINGS_DISABLED)
        }
        // This check is applied on every successful lookup path, so a Pokemon that became
        // untradable after being listed fails revalidate.
        if (!location.pokemon.tradeable) {
            return LocateResult.Failed(LocateFailure.NOT_TRADEABLE)
        }
        return LocateResult.Found(location)
    }

    /**
     * Every occupied location in the player's storage, party first then PC. The PC is only
     * scanned when [includePc] is set.
     */
    fun listAll(player: class_3222, includePc: Boolean): List<PokemonLocation> {
        // Unlike the locate paths, listing does not call verify, so untradable Pokemon are
        // included.
        val result = ArrayList<PokemonLocation>()
        val party = player.party()
        for (slot in 0 until PARTY_SLOTS) {
            party.get(PartyPosition(slot))?.let { pokemon ->
                result.add(PokemonLocation(pokemon, "party:${slot + 1}", "party slot ${slot + 1}", inParty = true))
            }
        }
        // When includePc is false, player.pc() is never called.
        if (includePc) {
            val pc = player.pc()
            pc.boxes.forEachIndexed { boxIndex, box ->
                for (slot in 0 until 30) {
                    box.get(slot)?.let { pokemon ->
                        result.add(
                            PokemonLocation(
                                pokemon,
                                "pc:${boxIndex + 1}:${slot + 1}",
                                "PC box ${boxIndex + 1}, slot ${slot + 1}",
                                inParty = false,
                            ),
                        )
                    }
                }
            }
        }
        return result
    }
}

/** Maps a Cobblemon Pokemon into a [PokemonSnapshot]. */
fun Pokemon.toSnapshot(): PokemonSnapshot = PokemonSnapshot(
    pokemonUuid = uuid.toString(),
    speciesKey = SpeciesAliases.normalize(species.name),
    speciesName = species.name,
    shiny = shiny,
    natureKey = NatureIndex.keyOf(nature),
    natureName = NatureIndex.displayNameFor(nature),
    ivs = StatId.entries.associateWith { ivs[it.toCobblemonStat()] ?: 0 },
    level = level,
    nickname = nickname?.string?.takeIf { it.isNotBlank() },
    gender = gender.name,
)

/**
 * The `when` is exhaustive over StatId, so adding a StatId entry without a branch here stops
 * compilation rather than silently dropping an IV.
 */
fun StatId.toCobblemonStat(): Stats = when (this) {
    StatId.HP -> Stats.HP
    StatId.ATTACK -> Stats.ATTACK
    StatId.DEFENCE -> Stats.DEFENCE
    StatId.SPECIAL_ATTACK -> Stats.SPECIAL_ATTACK
    StatId.SPECIAL_DEFENCE -> Stats.SPECIAL_DEFENCE
    StatId.SPEED -> Stats.SPEED
}
