/*
 * Defines two difficulty levels, the oxygen-time multiplier each one gives, and a lookup from a
 * stored name.
 */
package com.telnenor.atronaut.game

enum class Difficulty {
    NORMAL, EASY;

    /** Multiplier applied to the oxygen duration. EASY doubles it. */
    val oxygenDurationMultiplier: Float
        get() = when (this) {
            NORMAL -> 1.0f
            EASY   -> 2.0f
        }

    val isEasy: Boolean get() = this == EASY

    companion object {
        const val EXTRA_NAME = "extra_difficulty"
        /**
         * Matches the exact enum name, so null, unknown or differently cased names fall back to
         * default.
         */
        fun fromName(name: String?, default: Difficulty = NORMAL): Difficulty =
            entries.firstOrNull { it.name == name } ?: default
    }
}
