/*
 * Keeps player progress in one private SharedPreferences file: unlocked level, last level, best
 * score and last difficulty. Level reads are clamped to 1..MAX_LEVEL, and the last level is also
 * capped at the unlocked one. Writes use apply(), and unlocks and best score only ever rise.
 */
package com.telnenor.atronaut

import android.content.Context
import com.telnenor.atronaut.game.Difficulty
import com.telnenor.atronaut.game.LevelManager

object ProgressStore {
    private const val PREFS = "astronaut_progress"
    private const val KEY_UNLOCKED = "unlocked_level"
    private const val KEY_LAST = "last_level"
    private const val KEY_BEST_SCORE = "best_score"
    private const val KEY_DIFFICULTY = "last_difficulty"

    /**
     * The default is 1, and out-of-range stored values are clamped on every read.
     */
    fun unlockedLevel(context: Context): Int = prefs(context).getInt(KEY_UNLOCKED, 1).coerceIn(1, LevelManager.MAX_LEVEL)

    /**
     * A stored last level of 5 with 3 unlocked reads back as 3.
     */
    fun lastLevel(context: Context): Int {
        val unlocked = unlockedLevel(context)
        return prefs(context).getInt(KEY_LAST, 1).coerceIn(1, unlocked)
    }

    fun bestScore(context: Context): Int = prefs(context).getInt(KEY_BEST_SCORE, 0)

    fun lastDifficulty(context: Context): Difficulty =
        Difficulty.fromName(prefs(context).getString(KEY_DIFFICULTY, "NORMAL"))

    fun setLastDifficulty(context: Context, difficulty: Difficulty) {
        prefs(context).edit().putString(KEY_DIFFICULTY, difficulty.name).apply()
    }

    /**
     * The level is clamped only to MAX_LEVEL here, and lastLevel caps it at the unlocked level
     * when read.
     */
    fun setLastLevel(context: Context, level: Int) {
        prefs(context).edit().putInt(KEY_LAST, level.coerceIn(1, LevelManager.MAX_LEVEL)).apply()
    }

    /**
     * Only raises the value: with 4 unlocked, calling this with level 2 writes nothing.
     */
    fun unlockThrough(context: Context, level: Int) {
        val current = unlockedLevel(context)
        val target = level.coerceIn(1, LevelManager.MAX_LEVEL)
        if (target > current) {
            prefs(context).edit().putInt(KEY_UNLOCKED, target).apply()
        }
    }

    /**
     * Completing level 3 unlocks level 4 and stores it as the last level. At MAX_LEVEL, both stay
     * at MAX_LEVEL.
     */
    fun onLevelCompleted(context: Context, completedLevel: Int) {
        val nextLevel = (completedLevel + 1).coerceAtMost(LevelManager.MAX_LEVEL)
        unlockThrough(context, nextLevel)
        setLastLevel(context, nextLevel)
    }

    /**
     * Scores equal to or below the current best are ignored.
     */
    fun recordScore(context: Context, score: Int) {
        if (score > bestScore(context)) {
            prefs(context).edit().putInt(KEY_BEST_SCORE, score).apply()
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
