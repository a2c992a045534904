package com.bravetix.domain

/**
 * The set of conditions a wanted Pokémon must satisfy: a species plus optional shiny,
 * minimum IV, nature and offering constraints.
 */
data class WantCriteria(
    val speciesKey: String,
    val speciesName: String,
    val requireShiny: Boolean? = null,
    val minIvs: Int? = null,
    val natureKey: String? = null,
    val natureName: String? = null,
    val offeringKey: String? = null,
    val offeringName: String? = null,
) {
    init {
        // The bound is one stat's 0..31, not the 186 total, and null means no minimum. copy()
        // reruns this check, so 32 throws IllegalArgumentException.
        require(minIvs == null || minIvs in 0..StatId.MAX_IV) {
            "minIvs must be within 0..31, got $minIvs"
        }
    }

    /** True when no shiny, IV or nature condition is set. */
    val isSpeciesOnly: Boolean
        get() = requireShiny == null && minIvs == null && natureKey == null
}
