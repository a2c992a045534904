package com.bravetix.domain

import kotlin.random.Random

/**
 * Generates human-shareable ids from a 30-character alphabet that excludes the
 * confusable characters 0, O, 1, I, L and also U. After every
 * [ATTEMPTS_BEFORE_WIDENING] collisions the id gets one character longer.
 */
class ShortIdGenerator(
    private val random: Random = Random.Default,
    private val length: Int = DEFAULT_LENGTH,
) {
    init {
        require(length >= 3) { "short ids need at least 3 characters, got $length" }
    }

    fun generate(isTaken: (String) -> Boolean): String {
        var currentLength = length
        var attempts = 0
        while (true) {
            val candidate = buildString(currentLength) {
                repeat(currentLength) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
            }
            if (!isTaken(candidate)) return candidate
            attempts++
            if (attempts % ATTEMPTS_BEFORE_WIDENING == 0) currentLength++
        }
    }

    companion object {
        const val DEFAULT_LENGTH = 5
        private const val ATTEMPTS_BEFORE_WIDENING = 8

        /** 2-9, then A-Z minus I, L, O and U: 30 characters. */
        const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTVWXYZ"

        /**
         * Only trims and uppercases. Confusable characters are not remapped into the alphabet.
         */
        fun normalize(raw: String): String = raw.trim().uppercase()
    }
}
