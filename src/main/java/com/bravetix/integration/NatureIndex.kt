package com.bravetix.integration

import com.cobblemon.mod.common.api.pokemon.Natures
import com.cobblemon.mod.common.pokemon.Nature
import com.bravetix.domain.SpeciesAliases
import java.util.Locale

/**
 * Cobblemon-facing view of the nature registry, keyed by [SpeciesAliases.normalize] of each
 * nature's registry path. Built from [com.cobblemon.mod.common.api.pokemon.Natures.all].
 */
object NatureIndex {

    // Built lazily on first lookup and cached until [invalidate] clears it.
    @Volatile private var index: Map<String, Nature>? = null

    /** Drop the cached index so the next lookup rebuilds it. */
    fun invalidate() {
        index = null
    }

    // The first nature registered under a key wins.
    private fun index(): Map<String, Nature> = index ?: LinkedHashMap<String, Nature>().also { built ->
        Natures.all().forEach { nature ->
            built.putIfAbsent(keyOf(nature), nature)
        }
        // Two threads may both see no index and each build one. Both builds read the same
        // registry, so the write that lands last is equivalent. The volatile field publishes only
        // the finished map.
        index = built
    }

    /** Normalized lookup key for a nature. */
    fun keyOf(nature: Nature): String =
        SpeciesAliases.normalize(nature.name.path)

    /**
     * The display name for a nature — the nature's registry path with the first letter
     * capitalized.
     */
    fun displayNameFor(nature: Nature): String = prettify(nature.name.path)

    /**
     * The display name for a normalized nature key (what [SpeciesAliases.normalize] produced).
     * Falls back to prettifying the key when that nature is not in the live registry.
     */
    fun displayNameFor(normalizedKey: String): String {
        val nature = index()[normalizedKey]
        return if (nature != null) displayNameFor(nature) else prettify(normalizedKey)
    }

    /** Resolve free-form [input] to Cobblemon's nature, or null if Cobblemon does not have it. */
    fun resolve(input: String): Nature? =
        index()[SpeciesAliases.normalize(input)]

    /** Display names of natures whose key starts with the normalized [partial], capped at [limit]. */
    fun suggestions(partial: String, limit: Int = 30): List<String> {
        // If normalizing leaves the partial empty, every nature matches, in registration order,
        // still capped at limit.
        val typed = SpeciesAliases.normalize(partial)
        return index().entries
            .asSequence()
            .filter { typed.isEmpty() || it.key.startsWith(typed) }
            .take(limit)
            .map { displayNameFor(it.value) }
            .toList()
    }

    /**
     * Locale.ROOT keeps capitalization independent of the server's default locale. An empty string
     * is returned unchanged.
     */
    private fun prettify(raw: String): String =
        if (raw.isEmpty()) raw else raw.replaceFirstChar { it.uppercase(Locale.ROOT) }
}
