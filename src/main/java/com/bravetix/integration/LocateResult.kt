package com.bravetix.integration

/**
 * Outcome of resolving a Pokemon reference against a player's storage. Sealed so callers must
 * handle success and every failure case.
 */
sealed interface LocateResult {
    data class Found(val location: PokemonLocation) : LocateResult
    /**
     * detail is null when the reason alone says enough and there is no extra text to show.
     */
    data class Failed(val reason: LocateFailure, val detail: String? = null) : LocateResult
}
