package com.bravetix.domain

import java.text.Normalizer

/**
 * Common Pokémon name abbreviations (and frequent misspellings) → canonical species.
 *
 * People don't trade in full species names — `looking for zard` (Charizard),
 * `offering koko` (Tapu Koko), `looking for chomp` (Garchomp). This table expands
 * those *synonyms* into canonical species keys. Regional variants ("alolan rattata")
 * are handled separately by [stripRegionalPrefix].
 *
 * All keys and values are stored **normalized** (lowercase ASCII alphanumeric, as
 * produced by [normalize]).
 */
object SpeciesAliases {

    /** Shortest remainder accepted as a species key after a regional prefix is removed. */
    private const val MIN_SPECIES_KEY_LENGTH = 3

    /** Normalize [raw] and swap it for its canonical species key if it is a known alias. */
    fun canonicalize(raw: String): String {
        // Keys are stored normalized, so the lookup must use the normalized form. For example,
        // "Zard!" becomes "zard" and maps to "charizard".
        val normalized = normalize(raw)
        // Unknown words come back normalized rather than null, and a mapped value is not looked up
        // a second time.
        return ALIASES[normalized] ?: normalized
    }

    /**
     * If [raw] is a *regional* phrase ("alolan rattata", "galarian zigzagoon"), return the
     * normalized base species after the regional word — "rattata", "zigzagoon". Returns null
     * when no regional prefix is present or the remainder is shorter than
     * [MIN_SPECIES_KEY_LENGTH].
     */
    fun stripRegionalPrefix(raw: String): String? {
        val normalized = normalize(raw)
        for (prefix in REGIONAL_PREFIXES) {
            if (normalized.startsWith(prefix)) {
                val remainder = normalized.removePrefix(prefix)
                // Spaces are already gone, so "Alolan Rattata" arrives as "alolanrattata" and
                // yields "rattata", while a bare "alolan" leaves "" and is rejected. A too-short
                // remainder does not end the loop, so the shorter form of the same region is still
                // tried.
                if (remainder.length >= MIN_SPECIES_KEY_LENGTH) return remainder
            }
        }
        // The remainder is returned as is, without being mapped through ALIASES.
        return null
    }

    /** Number of known aliases. */
    val aliasCount: Int
        get() = ALIASES.size

    /**
     * Normalize a raw species word: fold the gender-symbol glyphs ♀/♂ — which the filter
     * below would otherwise drop — to ascii f/m, drop combining marks (é→e), lowercase,
     * and keep only ASCII letters and digits.
     */
    fun normalize(raw: String): String {
        // Non-empty input can still give "", for example "!!" or a name with no ASCII letters or
        // digits.
        if (raw.isEmpty()) return ""
        return buildString(raw.length) {
            // NFD splits "é" into "e" plus a combining mark above 0x80, which the filter then
            // drops. So "Pokémon" gives "pokemon", "Nidoran ♀" gives "nidoranf" and "Mew 2" gives
            // "mew2".
            Normalizer.normalize(
                raw.replace('♀', 'f').replace('♂', 'm'),
                Normalizer.Form.NFD,
            ).forEach { c ->
                if (c.code < 0x80 && c.isLetterOrDigit()) append(c.lowercaseChar())
            }
        }
    }

    /**
     * Regional modifiers peeled off by [stripRegionalPrefix]. Each longer form precedes its
     * shorter form so that e.g. "alolan" is removed whole rather than leaving a stray "n".
     */
    private val REGIONAL_PREFIXES: List<String> = listOf(
        "alolan", "alola",
        "galarian", "galar",
        "hisuian", "hisui",
        "paldean", "paldea",
    )

    /** Normalized abbreviation/misspelling → canonical normalized species key. */
    private val ALIASES: Map<String, String> = mapOf(
        // ── Common abbreviations ──
        "zard" to "charizard",
        "chari" to "charizard",
        "dnite" to "dragonite",
        "ttar" to "tyranitar",
        "mence" to "salamence",
        "chomp" to "garchomp",
        "gard" to "gardevoir",
        "nape" to "infernape",
        "gren" to "greninja",
        "aegi" to "aegislash",
        "pult" to "dragapult",
        "lando" to "landorus",
        "tran" to "heatran",
        "bulba" to "bulbasaur",
        "squirt" to "squirtle",
        "mew2" to "mewtwo",
        "koko" to "tapukoko",
        "lele" to "tapulele",
        "bulu" to "tapubulu",
        "fini" to "tapufini",
        "typefull" to "typenull",
        "nidof" to "nidoranf",
        "nidom" to "nidoranm",

        // ── Common misspellings / spoken variants ──
        "charzard" to "charizard",
        "charizrd" to "charizard",
        "charazard" to "charizard",
        "pikchu" to "pikachu",
        "pickachu" to "pikachu",
        "pikachiu" to "pikachu",
        "gengarr" to "gengar",
        "dragonight" to "dragonite",
        "draginite" to "dragonite",
        "lucarrio" to "lucario",
        "lucarion" to "lucario",
        "gardevior" to "gardevoir",
        "gardevoire" to "gardevoir",
        "tyranitarr" to "tyranitar",
        "tyrantar" to "tyranitar",
        "metagros" to "metagross",
        "metagrose" to "metagross",
        "salemence" to "salamence",
        "salamance" to "salamence",
        "garchamp" to "garchomp",
        "infernap" to "infernape",
        "grenninja" to "greninja",
        "greninga" to "greninja",
        "mimiky" to "mimikyu",
        "mimkyu" to "mimikyu",
        "corviknigh" to "corviknight",
        "dragapul" to "dragapult",
        "evee" to "eevee",
        "eeve" to "eevee",
        "umbrion" to "umbreon",
        "scisor" to "scizor",
        "gyrados" to "gyarados",
        "gyarodos" to "gyarados",
        "alakazm" to "alakazam",
        "blazikan" to "blaziken",
        "hydregion" to "hydreigon",
        "hydrigon" to "hydreigon",
        "volcorona" to "volcarona",
        "excadril" to "excadrill",
        "ferothorn" to "ferrothorn",
        "zorark" to "zoroark",
        "haxorous" to "haxorus",
        "chandalure" to "chandelure",
        "conkelldurr" to "conkeldurr",
        "snorlaxx" to "snorlax",
        "arcanin" to "arcanine",
    )
}
