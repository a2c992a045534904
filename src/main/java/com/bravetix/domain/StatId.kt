package com.bravetix.domain

/**
 * The six individual-value stats in IV order, each with a short label and the input
 * spellings accepted by [fromInput].
 */
enum class StatId(val label: String, val aliases: Set<String>) {
    HP("HP", setOf("hp", "health")),
    ATTACK("Atk", setOf("atk", "attack", "at")),
    DEFENCE("Def", setOf("def", "defence", "defense", "df")),
    SPECIAL_ATTACK("SpA", setOf("spa", "specialattack", "spatk", "sp_atk")),
    SPECIAL_DEFENCE("SpD", setOf("spd", "specialdefence", "specialdefense", "spdef", "sp_def")),
    SPEED("Spe", setOf("spe", "speed", "sp"));

    companion object {
        /** A single stat's individual value ranges 0–31. */
        const val MAX_IV = 31

        /** Total IVs (6 × 31). */
        const val MAX_IV_TOTAL = 186

        fun fromInput(raw: String): StatId? {
            // Only trim and lowercase are applied, so "sp atk" matches nothing, while "sp_atk" is
            // listed explicitly.
            val key = raw.trim().lowercase()
            if (key.isEmpty()) return null
            // Matching is exact, so "sp" is always SPEED. The lowercased enum name, such as
            // "special_attack", also matches.
            return entries.firstOrNull { key == it.name.lowercase() || key in it.aliases }
        }
    }
}
