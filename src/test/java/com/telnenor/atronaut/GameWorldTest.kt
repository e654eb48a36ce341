/*
 * Checks GameWorld's rules by stepping worlds directly, with no view or loop. Worlds come from
 * world(level, difficulty); most tests set up a scene by adding asteroids, pickups or moving
 * rescues, then call update, step or dock and assert the resulting numbers. Input goes through the
 * world's InputHandler, and press holds the action for a single 0.01-second frame so each call
 * gives one tool use. What the HUD and overlays show is checked through drawnTexts.
 */
package com.telnenor.atronaut

import com.telnenor.atronaut.game.Difficulty
import com.telnenor.atronaut.game.GameWorld
import com.telnenor.atronaut.game.GameWorld.PilotMode
import com.telnenor.atronaut.game.GameWorld.State
import com.telnenor.atronaut.game.entities.Asteroid
import com.telnenor.atronaut.game.entities.LaserOwner
import com.telnenor.atronaut.game.entities.Laser
import com.telnenor.atronaut.game.entities.OxygenPickup
import com.telnenor.atronaut.game.entities.RescueAstronaut
import com.telnenor.atronaut.game.entities.RocketBoost
import com.telnenor.atronaut.game.entities.ToolPickup
import com.telnenor.atronaut.game.entities.ToolType
import com.telnenor.atronaut.game.systems.InputHandler.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameWorldTest {

    /**
     * Fetches one of the world's lists by its field name so tests can put entities in directly.
     */
    private fun <T> GameWorld.list(name: String): MutableList<T> = field(name)
    private val GameWorld.rescues get() = list<RescueAstronaut>("rescues")

    private fun GameWorld.press() {
        // Holding for one update and then releasing yields exactly one press, because a held
        // action counts only once until let go.
        inputHandler.onAction(Action.ACTION, true)
        update(0.01f)
        inputHandler.onAction(Action.ACTION, false)
    }

    @Test
    fun oxygenDrainsAtTheLevelRateAndHalfAsFastOnEasy() {
        // Level 3 drains 2.4 oxygen per second; on EASY the same level drains 1.2, half as much.
        val normal = world(3).apply { step(1f) }
        assertEquals(100f - 2.4f, normal.oxygen, 0.01f)
        val easy = world(3, Difficulty.EASY).apply { step(1f) }
        assertEquals(100f - 1.2f, easy.oxygen, 0.01f)
    }

    @Test
    fun anAsteroidHitCostsOxygenKnocksBackThenGivesImmunity() {
        val world = world(1)
        // The rock overlaps the player from the right, so the hit pushes the player left (vx < 0).
        val rock = Asteroid(world.player.x + 20f, world.player.y, 30f)
        world.asteroids.add(rock)
        world.update(0.01f)
        // A hit costs 15 oxygen: 100 − 15 = 85.
        assertEquals(85f, world.oxygen, 0.1f)
        assertTrue(world.player.vx < 0f)
        world.update(0.5f)
        rock.x = world.player.x + 10f
        world.update(0.01f)
        // Only about 1 oxygen of drain over the 0.51 s since the hit: this overlap is ignored
        // because the player is still immune.
        assertEquals(84f, world.oxygen, 0.1f)
        rock.x = world.player.x + 10f
        world.update(0.1f)
        // Once immunity has run out the same overlap costs again: 84 − 15 − 0.2 of drain over 0.1
        // s = 68.8.
        assertEquals(68.8f, world.oxygen, 0.1f)
    }

    @Test
    fun pickupsRefillOxygenBoostAndGiveTools() {
        val world = world(1)
        val (x, y) = world.player.x to world.player.y
        world.setOxygen(50f)
        world.list<OxygenPickup>("oxygenPickups").add(OxygenPickup(x, y))
        world.update(0.01f)
        // An oxygen pickup adds 25: 50 + 25 = 75.
        assertEquals(75f, world.oxygen, 0.1f)
        world.setOxygen(90f)
        world.list<OxygenPickup>("oxygenPickups").add(OxygenPickup(x, y))
        world.list<RocketBoost>("rocketBoosts").add(RocketBoost(x, y))
        world.list<ToolPickup>("toolPickups").add(ToolPickup(x, y, toolType = ToolType.WRENCH))
        world.update(0.01f)
        // At 90, another pickup is capped at the maximum of 100.
        assertEquals(100f, world.oxygen, 0.1f)
        assertTrue(world.player.isBoosting)
        // A rocket boost starts boosting at once and lasts 3 seconds.
        assertEquals(3f, world.player.boostRemaining, 0.02f)
        assertEquals(ToolType.WRENCH, world.playerTool!!.toolType)
        // A wrench given no charge count comes with 5, and holding any tool shows the action
        // button.
        assertEquals(5, world.playerTool!!.charges)
        assertTrue(world.isActionButtonVisible)
    }

    @Test
    fun aRescuedAstronautCollectsPickupsForThePlayer() {
        val world = world(2)
        // Level 2 has exactly one astronaut to rescue.
        val rescue = world.rescues.single()
        rescue.x = world.player.x; rescue.y = world.player.y
        world.update(0.01f)
        assertTrue(rescue.rescued)
        // Once rescued, the astronaut collects for the player even 600 px away: its oxygen pickup
        // gives the player 25 and its tool pickup, a laser cutter by default, goes to the player
        // while the astronaut also holds a laser.
        rescue.x = world.player.x + 600f
        world.setOxygen(50f)
        world.list<OxygenPickup>("oxygenPickups").add(OxygenPickup(rescue.x, rescue.y))
        world.list<ToolPickup>("toolPickups").add(ToolPickup(rescue.x, rescue.y))
        world.update(0.01f)
        assertEquals(75f, world.oxygen, 0.1f)
        assertEquals(ToolType.LASER_CUTTER, world.playerTool!!.toolType)
        assertTrue(rescue.hasLaserTool())
    }

    @Test
    fun aToolDestroysTheNearestAsteroidInRangeSpendsAChargeAndIsDroppedEmpty() {
        val world = world(1)
        val (x, y) = world.player.x to world.player.y
        world.list<ToolPickup>("toolPickups").add(ToolPickup(x, y, toolType = ToolType.WRENCH, charges = 2))
        world.update(0.01f)
        // An asteroid 300 px away is out of the tool's range, so pressing spends no charge.
        val far = Asteroid(x - 300f, y, 20f)
        world.asteroids.add(far)
        world.press()
        assertEquals(2, world.playerTool!!.charges)

        val near = Asteroid(x + 100f, y, 20f)
        // Of the two in range, the one 90 px away is nearer than the one 100 px away and goes
        // first; the rest keep their list order.
        val nearer = Asteroid(x, y + 90f, 20f)
        world.asteroids.addAll(listOf(near, nearer))
        world.press()
        assertEquals(listOf(far, near), world.asteroids)
        assertEquals(1, world.playerTool!!.charges)
        // The last charge destroys near too; the empty tool is dropped, the action button hides,
        // and two kills make 2 × 75 = 150 destroy bonus.
        world.press()
        assertEquals(listOf(far), world.asteroids)
        assertNull(world.playerTool)
        assertEquals(150, world.scoreManager.destroyBonus)
        assertFalse(world.isActionButtonVisible)
    }

    @Test
    fun onEasyALaserCutterFiresAtAsteroidsByItself() {
        // Over every difficulty, only on EASY does a freshly picked laser cutter clear an asteroid
        // 150 px away within two frames with no press.
        for (difficulty in Difficulty.entries) {
            val world = world(1, difficulty)
            val (x, y) = world.player.x to world.player.y
            world.list<ToolPickup>("toolPickups").add(ToolPickup(x, y))
            world.asteroids.add(Asteroid(x + 150f, y, 20f))
            world.update(0.01f)
            world.update(0.01f)
            assertEquals(difficulty.isEasy, world.asteroids.isEmpty())
        }
    }

    @Test
    fun touchingADriftingAstronautRescuesItAndItFollows() {
        val world = world(4)
        // Level 4 has two astronauts adrift; touching only the first rescues just that one.
        val (first, second) = world.rescues
        first.x = world.player.x; first.y = world.player.y
        world.update(0.01f)
        assertTrue(first.rescued)
        assertFalse(second.rescued)
        assertEquals(1, world.scoreManager.rescuesCompleted)
        // Moved 400 px away, the rescued astronaut comes back and after 3 s stays about 40 px (±5)
        // from the player, while the one still adrift loses oxygen.
        first.x += 400f
        world.step(3f)
        assertEquals(40f, kotlin.math.hypot(first.x - world.player.x, first.y - world.player.y), 5f)
        assertTrue(second.oxygen < second.maxOxygen)
    }

    @Test
    fun theLevelIsLostWhenOxygenRunsOutInEvaOrEveryRescueIsLost() {
        val empty = world(1)
        // 0.01 oxygen runs out within a 0.02 s frame, which loses the level; resetLevel restarts
        // it playing at 100.
        empty.setOxygen(0.01f)
        empty.update(0.02f)
        assertEquals(State.LOST, empty.state)
        empty.resetLevel()
        assertEquals(State.PLAYING, empty.state)
        assertEquals(100f, empty.oxygen)

        val rescues = world(4)
        // Damage of 1000 to each astronaut loses them all, which loses the level even with oxygen
        // left.
        rescues.rescues.forEach { it.applyDamage(1000f) }
        rescues.update(0.01f)
        assertEquals(State.LOST, rescues.state)
    }

    @Test
    fun dockingCompletesALevelWithItsScoreBreakdown() {
        val world = world(1)
        world.dock()
        assertEquals(State.LEVEL_COMPLETE, world.state)
        // Docking on level 1 pays the 1000 base bonus and shows the breakdown and Next Level.
        assertEquals(1000, world.scoreManager.baseDockBonus)
        val texts = world.drawnTexts()
        assertTrue("Level Complete!" in texts)
        assertTrue(texts.any { it.startsWith("Dock 1000") && it.endsWith("Rescue 0") })
        assertTrue(texts.any { it.startsWith("Destroy 0") })
        assertTrue("Next Level" in texts)
        // A further update keeps LEVEL_COMPLETE.
        world.update(1f)
        assertEquals(State.LEVEL_COMPLETE, world.state)
    }

    @Test
    fun onTheBossLevelDockingPilotsTheShipWhichFiresAndWinsByDestroyingTheBoss() {
        // Level 10 has the alien ship; over 1.6 s it moves and fires at least one alien laser.
        val world = world(10)
        val boss = world.alienShip!!
        val start = boss.x
        world.step(1.6f)
        assertNotEquals(start, boss.x)
        assertTrue(world.list<Laser>("lasers").any { it.owner == LaserOwner.ALIEN })
        // On this level docking switches to piloting instead of completing, and while piloting
        // empty oxygen does not lose the level.
        world.dock()
        assertEquals(PilotMode.PILOTING, world.pilotMode)
        assertEquals(State.PLAYING, world.state)
        world.setOxygen(0f)
        // The action is held and never released; the loop runs 0.02 s frames for at most 60 s of
        // game time until the state changes.
        world.inputHandler.onAction(Action.ACTION, true)
        world.update(0.01f)
        assertTrue(world.list<Laser>("lasers").any { it.owner == LaserOwner.PLAYER })
        var seconds = 0f
        while (world.state == State.PLAYING && seconds < 60f) { world.update(0.02f); seconds += 0.02f }
        assertTrue(boss.isDestroyed)
        assertEquals(State.WON, world.state)
        // Destroying the boss wins with a boss bonus of 2000.
        assertEquals(2000, world.scoreManager.bossBonus)
        assertTrue("You saved them all!" in world.drawnTexts())
    }

    @Test
    fun flyingTheShipToTheEdgeEscapesAndWins() {
        val world = world(10)
        world.dock()
        // Placing the ship at 1080 × 2.4 − 50 reaches the edge, which counts as escaping: a win
        // with a 500 boss bonus on top of the 1000 base bonus.
        world.ship.y = 1080f * 2.4f - 50f
        world.update(0.01f)
        assertEquals(State.WON, world.state)
        assertEquals(500, world.scoreManager.bossBonus)
        assertEquals(1000, world.scoreManager.baseDockBonus)
    }

    @Test
    fun theHudDrawsOxygenLevelScoreToolBoostPilotingAndTheAlienHealth() {
        val world = world(10, Difficulty.EASY)
        val (x, y) = world.player.x to world.player.y
        world.list<ToolPickup>("toolPickups").add(ToolPickup(x, y))
        world.list<RocketBoost>("rocketBoosts").add(RocketBoost(x, y))
        world.update(0.01f)
        val texts = world.drawnTexts()
        // Each string must be among the drawn texts on level 10 EASY just after picking up a laser
        // cutter and a boost.
        for (text in listOf("O₂ 99%", "10", "0/3", "II", "Laser5", "BOOST!", "USE", "ALIEN", "SHIP")) {
            assertTrue(text, text in texts)
        }
        // Docking shows the piloting hint, and pausing draws Paused.
        world.dock()
        assertTrue("PILOTING — FIRE or flee to edge" in world.drawnTexts())
        world.togglePause()
        assertTrue("Paused" in world.drawnTexts())
    }

    @Test
    fun eachLevelLoadsTheSameLayoutEveryTimeFromOneOfThreeStarts() {
        // A layout is every asteroid's position plus the ship's.
        val layout = { w: GameWorld -> w.asteroids.map { it.x to it.y } + (w.ship.x to w.ship.y) }
        val world = world(5, empty = false)
        val first = layout(world)
        world.resetLevel()
        // The layout is the same after resetLevel and in a newly built world, so each level's
        // layout is fixed.
        assertEquals(first, layout(world))
        assertEquals(first, layout(world(5, empty = false)))

        // Starts as fractions of the world for levels 1 to 4: levels 1 and 4 share one, giving
        // three distinct starts over the four.
        val starts = (1..4).map { world(it).run { "%.2f %.2f".format(ship.x / worldWidth, player.y / worldHeight) } }
        assertEquals(listOf("0.50 0.82", "0.88 0.50", "0.85 0.80", "0.50 0.82"), starts)
    }
}
