/*
 * Maps a level number to a fixed, hand-tuned LevelConfig, with level 10 as the only boss level.
 */
package com.telnenor.atronaut.game

object LevelManager {
  const val MAX_LEVEL = 10

  /**
   * The level is clamped into 1..MAX_LEVEL first, so configFor(0) yields level 1 and configFor(15)
   * yields the level 10 boss config.
   */
  fun configFor(level: Int): LevelConfig =
    when (level.coerceIn(1, MAX_LEVEL)) {
      1 -> LevelConfig(1, 1.00f, 4, 15f, 35f, 5, 1, 0, 0, 2.0f, false, 1001)
      2 -> LevelConfig(2, 1.15f, 6, 20f, 45f, 5, 2, 1, 1, 2.2f, false, 2002)
      3 -> LevelConfig(3, 1.30f, 8, 25f, 55f, 4, 2, 1, 1, 2.4f, false, 3003)
      4 -> LevelConfig(4, 1.45f, 10, 30f, 60f, 4, 2, 1, 2, 2.6f, false, 4004)
      5 -> LevelConfig(5, 1.60f, 12, 35f, 70f, 4, 3, 2, 2, 2.8f, false, 5005)
      6 -> LevelConfig(6, 1.75f, 14, 40f, 80f, 3, 3, 2, 2, 3.0f, false, 6006)
      7 -> LevelConfig(7, 1.90f, 16, 45f, 90f, 3, 3, 2, 3, 3.2f, false, 7007)
      8 -> LevelConfig(8, 2.05f, 18, 50f, 100f, 3, 2, 2, 3, 3.4f, false, 8008)
      9 -> LevelConfig(9, 2.20f, 20, 55f, 110f, 2, 2, 3, 3, 3.6f, false, 9009)
      else -> LevelConfig(10, 2.40f, 14, 40f, 90f, 3, 3, 2, 3, 3.0f, true, 1010)
    }
}
