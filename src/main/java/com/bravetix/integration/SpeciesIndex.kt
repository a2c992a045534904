package com.bravetix.integration

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Species
import com.bravetix.domain.SpeciesAliases

/**
 * Resolves user-typed species names to real Cobblemon species.
 *
 * Input is run through [SpeciesAliases.canonicalize] before a lookup over the implemented
 * species. The index is built lazily and cached until [invalidate] is called.
 */
object SpeciesIndex {
    /**
     * Volatile so a build or invalidate on one thread is seen by others.
     */
    @Volatile
    private var index: Map<String, Species>? = null

    fun invalidate() {
        index = null
    }

    // The first species registered under a normalized name wins.
    private fun index(): Map<String, Species> {
        // Reads the field once, so a concurrent invalidate cannot turn it null between the check
        // and the return.
        index?.let { return it }
        // Insertion order follows PokemonSpecies.implemented, which decides suggestion order.
        val built = LinkedHashMap<String, Species>()
        for (species in PokemonSpecies.implemented) {
            built.putIfAbsent(SpeciesAliases.normalize(species.name), species)
        }
        index = built
        return built
    }

    /** Resolves a typed species to a registered [Species], or null when unknown. */
    fun resolve(input: String): Species? {
        val key = SpeciesAliases.canonicalize(input)
        return index()[key]
    }

    /** How many species are indexed. */
    val indexedSpecies: Int get() = index().size

    /** Whether [normalizedKey] is a registered species. */
    fun isKnown(normalizedKey: String): Boolean = normalizedKey in index()

    /** Display name for a registered species key, or the key itself when unknown. */
    fun displayNameFor(normalizedKey: String): String = index()[normalizedKey]?.name ?: normalizedKey

    /** Suggestions for an unknown [partial] name (prefix matches first, then containment). */
    fun suggestions(partial: String, limit: Int = 40): List<String> {
        val key = SpeciesAliases.normalize(partial)
        val names = index()
        // An empty key matches every entry, so this returns the first limit names in registration
        // order.
        if (key.isEmpty()) return names.values.take(limit).map { it.name }
        val prefix = names.entries.asSequence()
            .filter { it.key.startsWith(key) }
            .map { it.value.name }
            .take(limit)
            .toList()
        // Prefix matches already fill the limit, so the containment pass is skipped.
        if (prefix.size >= limit) return prefix
        // Prefix matches are excluded so no name appears twice. With limit 40 and 35 prefix hits,
        // this adds at most 5.
        val contains = names.entries.asSequence()
            .filter { key in it.key && !it.key.startsWith(key) }
            .map { it.value.name }
            .take(limit - prefix.size)
            .toList()
        return prefix + contains
    }

    /**
     * A human-friendly reason a species failed to resolve.
     * Notes specifically when a regional prefix was the problem, because regional forms are not
     * matched separately yet.
     */
    fun explainUnknown(input: String): String {
        // The regional hint is given only when the name without the prefix resolves. Otherwise up
        // to three suggestions are offered.
        val stripped = SpeciesAliases.stripRegionalPrefix(input)
        if (stripped != null && isKnown(stripped)) {
            return "Regional forms are not matched separately yet - try \"${displayNameFor(stripped)}\"."
        }
        val close = suggestions(input, limit = 3)
        return if (close.isEmpty()) "No such species." else "Did you mean ${close.joinToString(", ")}?"
    }
}
