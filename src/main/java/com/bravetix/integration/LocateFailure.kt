package com.bravetix.integration

/**
 * Why a Pokemon reference could not be tradeable, in the vocabulary shown to players. [detail] on
 * [LocateResult.Failed] carries any extra human text (for example which slot stood in the way).
 */
enum class LocateFailure {
    /** The reference text could not be parsed as a party slot, a `pc:` reference or a UUID. */
    MALFORMED_REFERENCE,

    /** Nothing is in that party slot or box slot. */
    EMPTY_SLOT,

    /** The slot or box index is outside the valid range for this player. */
    OUT_OF_RANGE,

    /** The Pokemon exists but is not in the caller's party or PC — they cannot trade what they do not hold. */
    NOT_OWNED,

    /** Cobblemon marks the Pokemon untradable. */
    NOT_TRADEABLE,

    /** A PC location was given but only the party is allowed. */
    PC_LISTINGS_DISABLED,
}
