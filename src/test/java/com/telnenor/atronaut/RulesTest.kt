/*
 * Checks the rule classes one at a time with no world: ScoreManager, ProgressStore, LevelManager,
 * Difficulty, InputHandler, the astronauts, AlienShip, Laser, PlayerTool and CollisionSystem. Each
 * test builds its object, drives it through a few calls and asserts exact numbers, so the expected
 * values are worked examples of each rule. Robolectric supplies the application context that
 * ProgressStore reads and writes.
 */
package com.telnenor.atronaut

import com.telnenor.atronaut.game.Difficulty
import com.telnenor.atronaut.game.LevelManager
import com.telnenor.atronaut.game.ScoreManager
import com.telnenor.atronaut.game.entities.AlienShip
import com.telnenor.atronaut.game.entities.Astronaut
import com.telnenor.atronaut.game.entities.Laser
import com.telnenor.atronaut.game.entities.LaserOwner
import com.telnenor.atronaut.game.entities.PlayerTool
import com.telnenor.atronaut.game.entities.RescueAstronaut
import com.telnenor.atronaut.game.entities.ToolType
import com.telnenor.atronaut.game.systems.CollisionSystem
import com.telnenor.atronaut.game.systems.InputHandler
import com.telnenor.atronaut.game.systems.InputHandler.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun scoreManagerGivesEachBonusAndCommitsALevelOnce() {
        val score = ScoreManager().apply { resetSession() }
        score.onAsteroidDestroyed()
        score.onRescue()
        score.onOxygenPickup()
        // Before the level is finalised, only the asteroid shows in the score: 75, with the rescue
        // and pickup adding nothing yet.
        assertEquals(75, score.currentDisplayScore())
        val level = score.finalizeLevel(oxygenPickupsAvailable = 3, maxRescues = 1, remainingOxygen = 40f,
            docked = true, escapedBoss = true)
        assertEquals(1000, score.baseDockBonus)
        // One pickup taken with three available gives 200 efficiency.
        assertEquals(200, score.efficiencyBonus)
        assertEquals(500, score.rescueBonus)
        assertEquals(75, score.destroyBonus)
        // Time bonus: 119 × 5 = 595, plus 80 for the 40 oxygen left.
        assertEquals(119 * 5 + 80, score.timeBonus)
        assertEquals(500, score.bossBonus)
        // 1000 + 200 + 500 + 75 + 675 + 500 = 2950.
        assertEquals(1000 + 200 + 500 + 75 + 675 + 500, level)
        assertEquals(level, score.totalScore)
        // Finalising the same level again returns the committed 2950 without adding it twice.
        assertEquals(level, score.finalizeLevel(0, 0, 0f, docked = true))
        assertEquals(level, score.currentDisplayScore())

        score.resetLevel()
        score.onOxygenPickup(); score.onOxygenPickup()
        score.onBossDestroyed()
        // Two pickups taken with one available give no efficiency bonus, destroying the boss gives
        // 2000, and the 1000 base is still paid though docked is false.
        val boss = score.finalizeLevel(1, 0, 0f, docked = false, bossDestroyed = true)
        assertEquals(0, score.efficiencyBonus)
        assertEquals(2000, score.bossBonus)
        assertEquals(1000 + 595 + 2000, boss)
        // The boss level adds to the earlier total rather than replacing it.
        assertEquals(level + boss, score.totalScore)
        score.resetLevel()
        // Not docked and no boss, the time bonus is all a level gets.
        assertEquals(0, score.finalizeLevel(0, 0, 0f, docked = false) - score.timeBonus)
    }

    @Test
    fun progressStoreClampsRaisesOnlyAndKeepsTheHigherScore() {
        val context = RuntimeEnvironment.getApplication()
        // Out-of-range stored values are clamped on read: 15 unlocked reads as 10, last level −2
        // reads as 1.
        context.getSharedPreferences("astronaut_progress", 0).edit()
            .putInt("unlocked_level", 15).putInt("last_level", -2).commit()
        assertEquals(10, ProgressStore.unlockedLevel(context))
        assertEquals(1, ProgressStore.lastLevel(context))
        context.getSharedPreferences("astronaut_progress", 0).edit().clear().commit()

        ProgressStore.unlockThrough(context, 5)
        // Unlocking only raises: 2 after 5 leaves 5.
        ProgressStore.unlockThrough(context, 2)
        assertEquals(5, ProgressStore.unlockedLevel(context))
        // The last level is capped at the unlocked one: 8 becomes 5.
        ProgressStore.setLastLevel(context, 8)
        assertEquals(5, ProgressStore.lastLevel(context))
        // Completing level 10 unlocks and saves 10, not 11.
        ProgressStore.onLevelCompleted(context, 10)
        assertEquals(10, ProgressStore.unlockedLevel(context))
        assertEquals(10, ProgressStore.lastLevel(context))

        ProgressStore.recordScore(context, 300)
        // A lower score keeps the best; a higher one replaces it.
        ProgressStore.recordScore(context, 200)
        assertEquals(300, ProgressStore.bestScore(context))
        ProgressStore.recordScore(context, 301)
        assertEquals(301, ProgressStore.bestScore(context))
    }

    @Test
    fun levelsClampToOneThroughTenWithTheBossOnTen() {
        // Out-of-range levels clamp: 0 gives 1, 42 gives 10.
        assertEquals(1, LevelManager.configFor(0).level)
        assertEquals(10, LevelManager.configFor(42).level)
        // Only level 10 is a boss level, and the ten levels have ten distinct layout seeds.
        assertEquals(listOf(10), (1..10).filter { LevelManager.configFor(it).isBossLevel })
        assertEquals(10, (1..10).map { LevelManager.configFor(it).layoutSeed }.toSet().size)
    }

    @Test
    fun difficultyFromNameMatchesExactNamesElseTheDefault() {
        assertEquals(Difficulty.EASY, Difficulty.fromName("EASY"))
        // Names match exactly, so lowercase easy gives the default NORMAL; null gives whatever
        // default is passed.
        assertEquals(Difficulty.NORMAL, Difficulty.fromName("easy"))
        assertEquals(Difficulty.EASY, Difficulty.fromName(null, Difficulty.EASY))
    }

    @Test
    fun inputGivesOnePressPerHoldNormalisesDiagonalsAndClearsMovement() {
        val input = InputHandler()
        input.onAction(Action.ACTION, true)
        // A held action yields one press however often it is reported; releasing and pressing
        // again gives another.
        input.onAction(Action.ACTION, true)
        assertTrue(input.consumeActionPress())
        assertFalse(input.consumeActionPress())
        input.onAction(Action.ACTION, false)
        input.onAction(Action.ACTION, true)
        assertTrue(input.consumeActionPress())

        input.onAction(Action.THRUST_RIGHT, true)
        // Right plus down is normalised to unit length, about 0.707 on each axis.
        input.onAction(Action.THRUST_DOWN, true)
        val (x, y) = input.movementDirection()
        assertEquals(1f, hypot(x, y), 0.001f)
        assertEquals(x, y, 0.001f)
        input.setAnalog(0.3f, 0f)
        input.onAction(Action.BOOST, true)
        // clearMovement drops analog and directional input but keeps boost; clearAll drops boost
        // too.
        input.clearMovement()
        assertEquals(0f to 0f, input.movementDirection())
        assertTrue(input.isBoosting())
        input.clearAll()
        assertFalse(input.isBoosting())
    }

    @Test
    fun theAstronautsBoostDoublesItsSpeedCapForThreeSeconds() {
        val astronaut = Astronaut(0f, 0f)
        // Full thrust for 1 s tops out at speed 250; boosting raises the cap to 500.
        repeat(100) { astronaut.applyThrust(1f, 0f, 0.1f); astronaut.update(0.01f) }
        assertEquals(250f, hypot(astronaut.vx, astronaut.vy), 0.5f)
        astronaut.applyBoost()
        repeat(100) { astronaut.applyThrust(1f, 0f, 0.1f); astronaut.update(0.01f) }
        assertEquals(500f, hypot(astronaut.vx, astronaut.vy), 0.5f)
        // Boosting again with 2 s left, after the 1 s just spent, does not restart the 3 s timer;
        // 2.01 s more ends it.
        astronaut.applyBoost()
        assertEquals(2f, astronaut.boostRemaining, 0.01f)
        astronaut.update(2.01f)
        assertFalse(astronaut.isBoosting)
    }

    @Test
    fun aDriftingAstronautLosesOxygenUntilLostForGoodWhileARescuedOneKeepsIt() {
        val drifting = RescueAstronaut(0f, 0f)
        // Adrift, an astronaut starts at 80 oxygen and loses 1.8 per second: 80 − 18 after 10 s.
        drifting.update(10f)
        assertEquals(80f - 18f, drifting.oxygen, 0.01f)
        drifting.update(40f)
        // 40 s more runs it out; once lost it can't be rescued and takes no oxygen.
        assertTrue(drifting.lost)
        drifting.rescue()
        assertFalse(drifting.rescued)
        assertEquals(0f, drifting.collectOxygen(25f))

        val rescued = RescueAstronaut(0f, 0f).apply { update(10f); rescue() }
        // Rescued after 10 s adrift, it reads 80, and 30 s more do not drain it.
        rescued.update(30f)
        assertEquals(80f, rescued.oxygen)
        // A wrench is not a laser; 80 damage loses the astronaut and drops its tool.
        rescued.collectTool(ToolType.WRENCH, 2)
        assertFalse(rescued.hasLaserTool())
        rescued.applyDamage(80f)
        assertTrue(rescued.lost)
        assertNull(rescued.heldTool)
    }

    @Test
    fun theAlienFiresAfterItsCooldownAndIsDestroyedOnceAtZeroHealth() {
        val alien = AlienShip(0f, 0f, maxHealth = 20f)
        // Nothing at 1 s, a shot once 1.6 s have passed, then none 0.1 s later.
        assertNull(alien.updateAndMaybeFire(1f, 100f, 0f, emptyList()))
        val shot = alien.updateAndMaybeFire(0.6f, 100f, 0f, emptyList())
        assertEquals(LaserOwner.ALIEN, shot!!.owner)
        assertNull(alien.updateAndMaybeFire(0.1f, 100f, 0f, emptyList()))
        // 15 damage out of 20 leaves 5 / 20 = 0.25.
        alien.takeDamage(15f)
        assertEquals(0.25f, alien.healthFraction())
        // The second 15 floors health at 0, destroys and deactivates the ship, and it no longer
        // fires.
        alien.takeDamage(15f)
        assertTrue(alien.isDestroyed)
        assertFalse(alien.active)
        assertEquals(0f, alien.health)
        assertNull(alien.updateAndMaybeFire(5f, 100f, 0f, emptyList()))
    }

    @Test
    fun aLaserFliesAtItsSpeedUntilItsLifetimeEnds() {
        val laser = Laser(0f, 0f, 3f, 4f, LaserOwner.PLAYER, speed = 100f, maxLifetime = 1f)
        // Direction (3, 4) is normalised to (0.6, 0.8), so speed 100 for 0.5 s moves it to (30,
        // 40).
        laser.update(0.5f)
        assertEquals(30f, laser.x, 0.01f)
        assertEquals(40f, laser.y, 0.01f)
        assertTrue(laser.active)
        // Reaching the 1 s lifetime deactivates it.
        laser.update(0.5f)
        assertFalse(laser.active)
    }

    @Test
    fun aToolSpendsItsChargesDownToZero() {
        val tool = PlayerTool(ToolType.LASER_CUTTER, 1)
        // A one-charge tool succeeds once, then fails and stays at 0.
        assertTrue(tool.use())
        assertFalse(tool.use())
        assertEquals(0, tool.charges)
        assertFalse(tool.hasCharges())
    }

    @Test
    fun collisionsOverlapAtTouchingAndSeparateHalfEach() {
        val collisions = CollisionSystem()
        // Radii 1 and 1 at distance 2 just touch and count as overlapping; at 2.1 they don't.
        assertTrue(collisions.circlesOverlap(0f, 0f, 1f, 2f, 0f, 1f))
        assertFalse(collisions.circlesOverlap(0f, 0f, 1f, 2.1f, 0f, 1f))
        // Overlapping by 1 at distance 1, each circle moves back 0.5 along the line between
        // centres.
        assertEquals((-0.5f to 0f) to (1.5f to 0f), collisions.separateCircles(0f, 0f, 1f, 1f, 0f, 1f))
        // Same centre gives no direction and apart circles need no push: both return null.
        assertNull(collisions.separateCircles(0f, 0f, 1f, 0f, 0f, 1f))
        assertNull(collisions.separateCircles(0f, 0f, 1f, 3f, 0f, 1f))
        assertTrue(collisions.intersects(android.graphics.RectF(0f, 0f, 2f, 2f), android.graphics.RectF(1f, 1f, 3f, 3f)))
    }
}
