/*
 * Tracks scoring for the current level and the whole session. Event methods raise counters, and
 * some add points straight into levelScore. finalizeLevel then adds the end-of-level bonuses and
 * folds levelScore into totalScore, only once per level. resetLevel must run at each level start,
 * because it starts the timer and reopens that guard.
 */
package com.telnenor.atronaut.game

class ScoreManager {
  var totalScore = 0
    private set

  var levelScore = 0
    private set

  var baseDockBonus = 0
    private set

  var efficiencyBonus = 0
    private set

  var rescueBonus = 0
    private set

  var destroyBonus = 0
    private set

  var timeBonus = 0
    private set

  var bossBonus = 0
    private set

  var oxygenPickupsUsed = 0
    private set

  var rescuesCompleted = 0
    private set

  var asteroidsDestroyed = 0
    private set

  var levelStartTimeMs = 0L
    private set

  /**
   * Set by finalizeLevel so that a repeated call cannot add the level into totalScore twice.
   */
  private var levelCommitted = false

  fun resetLevel() {
    levelScore = 0
    baseDockBonus = 0
    efficiencyBonus = 0
    rescueBonus = 0
    destroyBonus = 0
    timeBonus = 0
    bossBonus = 0
    oxygenPickupsUsed = 0
    rescuesCompleted = 0
    asteroidsDestroyed = 0
    levelStartTimeMs = System.currentTimeMillis()
    levelCommitted = false
  }

  fun resetSession() {
    totalScore = 0
    resetLevel()
  }

  fun onOxygenPickup() {
    oxygenPickupsUsed += 1
  }

  fun onRescue() {
    rescuesCompleted += 1
  }

  fun onAsteroidDestroyed() {
    asteroidsDestroyed += 1
    destroyBonus += 75
    levelScore += 75
  }

  fun onBossDestroyed() {
    // Awards the boss bonus only once, even when finalizeLevel also calls this.
    if (bossBonus > 0) return
    bossBonus = 2000
    levelScore += 2000
  }

  fun finalizeLevel(
    oxygenPickupsAvailable: Int,
    maxRescues: Int,
    remainingOxygen: Float,
    docked: Boolean,
    bossDestroyed: Boolean = false,
    escapedBoss: Boolean = false
  ): Int {
    if (levelCommitted) return levelScore

    if (docked || bossDestroyed || escapedBoss) {
      baseDockBonus = 1000
      levelScore += 1000
    }

    // Unused oxygen pickups earn 100 each; with 5 available and 2 used this gives 300.
    efficiencyBonus = (oxygenPickupsAvailable - oxygenPickupsUsed).coerceAtLeast(0) * 100
    levelScore += efficiencyBonus

    rescueBonus = rescuesCompleted * 500
    levelScore += rescueBonus

    // Elapsed time is floored at 1 second. With 90 s elapsed and 40 oxygen left, timeBonus is 30×5
    // + 40×2 = 230.
    val elapsedSec = ((System.currentTimeMillis() - levelStartTimeMs) / 1000f).coerceAtLeast(1f)
    val parSec = 120f
    val saved = (parSec - elapsedSec).coerceAtLeast(0f)
    timeBonus = (saved * 5f + remainingOxygen * 2f).toInt()
    levelScore += timeBonus

    if (bossDestroyed) onBossDestroyed()
    if (escapedBoss) {
      bossBonus += 500
      levelScore += 500
    }

    totalScore += levelScore
    levelCommitted = true
    return levelScore
  }

  /**
   * Before the commit, the level's points are not yet in totalScore, so the two are added for
   * display.
   */
  fun currentDisplayScore(): Int = if (levelCommitted) totalScore else (totalScore + levelScore)
}
