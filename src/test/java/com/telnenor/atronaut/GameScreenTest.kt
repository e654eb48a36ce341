/*
 * Drives GameActivity and its GameView under Robolectric as a phone would, checking whole screens
 * rather than the rules alone. Each test opens the activity through open, which can pass a level
 * and a difficulty as extras, then uses show to lay the view out at 1920 by 1080 and size its
 * world, starting the game loop only when a PhoneSurface is given. Touches and taps go through the
 * view's own input path, and results are read back from the view's world and from ProgressStore.
 * Each test that starts a loop ends it with the activity's destroy, surfaceDestroyed or
 * destroyGame.
 */
package com.telnenor.atronaut

import android.content.Intent
import android.view.MotionEvent
import com.telnenor.atronaut.game.Difficulty
import com.telnenor.atronaut.game.GameView
import com.telnenor.atronaut.game.GameWorld.State
import com.telnenor.atronaut.game.entities.Asteroid
import com.telnenor.atronaut.game.entities.ToolPickup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each extra is put only when its argument is non-null, so leaving one out tests what the
     * activity falls back to; setup runs the activity through create, start and resume.
     */
    private fun open(level: Int? = null, difficulty: String? = null) =
        Robolectric.buildActivity(GameActivity::class.java, Intent(app, GameActivity::class.java).apply {
            level?.let { putExtra(GameActivity.EXTRA_LEVEL, it) }
            difficulty?.let { putExtra(Difficulty.EXTRA_NAME, it) }
        }).setup()

    private val GameActivity.game: GameView get() = findViewById(R.id.gameView)

    /** Plays the phone's part: lays the view out and sizes its surface, with or without a loop. */
    private fun GameView.show(surface: PhoneSurface? = null): GameView {
        layout(0, 0, 1920, 1080)
        surface?.let { surfaceCreated(it) }
        // Without a surface of its own, a throwaway PhoneSurface only sizes the world;
        // surfaceCreated is skipped for it, so such tests step the world themselves with update.
        surfaceChanged(surface ?: PhoneSurface(), 0, 1920, 1080)
        return this
    }

    @Test
    fun gameOpensAtTheClampedLevelAndDifficultyAndSavesThem() {
        // With levels unlocked only through 3, asking for level 7 opens level 3, and that clamped
        // level is what gets saved as the last one.
        ProgressStore.unlockThrough(app, 3)
        val first = open(level = 7, difficulty = "EASY").get().game
        assertEquals(3, first.currentLevel())
        assertEquals(Difficulty.EASY, first.world.difficulty)
        assertEquals(3, ProgressStore.lastLevel(app))

        ProgressStore.setLastLevel(app, 2)
        // With no level extra, the saved last level 2 is used; the name HARD does not change the
        // difficulty, which stays EASY as saved by the first open.
        val second = open(difficulty = "HARD").get().game
        assertEquals(2, second.currentLevel())
        assertEquals(Difficulty.EASY, second.world.difficulty)
    }

    @Test
    fun pauseResumeBackAndDestroyDriveTheGame() {
        val controller = open()
        val view = controller.get().game.show(PhoneSurface())
        // The controller's pause and resume map straight onto the world's PAUSED and PLAYING
        // states.
        controller.pause()
        assertEquals(State.PAUSED, view.world.state)
        controller.resume()
        assertEquals(State.PLAYING, view.world.state)
        // Back pauses the world and finishes the activity in one step.
        @Suppress("DEPRECATION") controller.get().onBackPressed()
        assertEquals(State.PAUSED, view.world.state)
        assertTrue(controller.get().isFinishing)
        // The loop thread is held before destroy so the same thread can be checked afterwards.
        val loop = view.field<Thread>("gameLoop")
        controller.destroy()
        assertFalse(loop.isAlive)
    }

    @Test
    fun theLoopUpdatesAndDrawsEachFrameAndANewSurfaceGetsANewLoopOverTheSameWorld() {
        val surface = PhoneSurface()
        val view = open().get().game.show(surface)
        val world = view.world
        assertEquals(1920f, world.viewWidth)
        // The joystick sits one radius plus a 36-pixel margin above the bottom edge: its centre y
        // is 1080 − radius − 36.
        assertEquals(1080f - world.joystickRadius - 36f, world.joystickCenterY)
        assertTrue(surface.awaitFrames(5))
        // Five posted frames are enough for the loop's updates to drain oxygen below its starting
        // 100.
        assertTrue(world.oxygen < 100f)

        val loop = view.field<Thread>("gameLoop")
        view.surfaceDestroyed(surface)
        assertFalse(loop.isAlive)
        // With the loop stopped, no frame is posted over the next 100 ms, so the count stays the
        // same.
        val posted = surface.framesPosted
        Thread.sleep(100)
        assertEquals(posted, surface.framesPosted)

        val next = PhoneSurface()
        // A new surface starts a fresh loop thread, but the world and its state are kept.
        view.surfaceCreated(next)
        assertTrue(next.awaitFrames(3))
        assertNotSame(loop, view.field<Thread>("gameLoop"))
        assertSame(world, view.world)
        view.destroyGame()
    }

    @Test
    fun theJoystickThrustsPastItsDeadZoneOnASmoothstepAndLiftingStops() {
        val view = open().get().game.show()
        val world = view.world
        val (cx, cy, r) = Triple(world.joystickCenterX, world.joystickCenterY, world.joystickRadius)
        // 0.1 of the radius lies inside the dead zone, which this test takes as 0.18 of the
        // radius, so the stick gives no movement.
        view.touch(MotionEvent.ACTION_DOWN, cx + r * 0.1f, cy)
        assertEquals(0f to 0f, world.inputHandler.movementDirection())
        // This point is 25% of the way from the dead zone's edge to the rim; smoothstep gives t²(3
        // − 2t) = 0.0625 × 2.5 = 0.15625 of full thrust.
        view.touch(MotionEvent.ACTION_MOVE, cx + r * (0.18f + 0.82f * 0.25f), cy)
        assertEquals(0.15625f, world.inputHandler.movementDirection().first, 0.001f)
        // Three radii out is past the rim, so the output clamps to full thrust 1.
        view.touch(MotionEvent.ACTION_MOVE, cx + r * 3f, cy)
        assertEquals(1f, world.inputHandler.movementDirection().first, 0.001f)
        world.update(0.1f)
        assertTrue(world.player.vx > 0f)
        // Lifting the finger zeroes the direction and releases the stick.
        view.touch(MotionEvent.ACTION_UP, cx + r * 3f, cy)
        assertEquals(0f to 0f, world.inputHandler.movementDirection())
        assertFalse(world.inputHandler.joystickActive)
    }

    @Test
    fun theActionButtonWorksOnlyWithAToolAndAPressUsesIt() {
        val view = open().get().game.show()
        val world = view.world
        // With no asteroids left, the one added below is the only target, so an empty list proves
        // the press destroyed it.
        world.asteroids.clear()
        val (ax, ay) = world.actionButtonX to world.actionButtonY
        // With no tool held, pressing the action button does not register as held.
        view.touch(MotionEvent.ACTION_DOWN, ax, ay)
        assertFalse(world.inputHandler.actionHeld)
        view.touch(MotionEvent.ACTION_UP, ax, ay)

        world.field<MutableList<ToolPickup>>("toolPickups").add(ToolPickup(world.player.x, world.player.y))
        world.update(0.01f)
        // Picking up the tool makes the world draw the USE button.
        assertTrue("USE" in world.drawnTexts())
        world.asteroids.add(Asteroid(world.player.x + 100f, world.player.y, 20f))
        view.touch(MotionEvent.ACTION_DOWN, ax, ay)
        world.update(0.01f)
        view.touch(MotionEvent.ACTION_UP, ax, ay)
        assertTrue(world.asteroids.isEmpty())
        // One destroyed asteroid is worth 75 points, and the tool, which starts at 5 charges, is
        // left with 4.
        assertEquals(75, world.scoreManager.levelScore)
        assertEquals(4, world.playerTool!!.charges)
        assertFalse(world.inputHandler.actionHeld)
    }

    @Test
    fun dockingThenNextLevelSavesProgressAndTheBestScoreWhichALowerRunKeeps() {
        val view = open().get().game.show()
        view.world.dock()
        assertEquals(State.LEVEL_COMPLETE, view.world.state)
        val best = view.totalScore()
        assertTrue(best > 0)
        // A tap at 90% of the height lies outside the overlay's buttons, so the level stays
        // complete.
        view.tap(960f, 1080f * 0.9f)
        assertEquals(State.LEVEL_COMPLETE, view.world.state)
        // Next Level at 62% of the height moves to level 2, unlocks it, saves it as last level and
        // records the total as best score.
        view.tap(960f, 1080f * 0.62f)
        assertEquals(2, view.currentLevel())
        assertEquals(State.PLAYING, view.world.state)
        assertEquals(2, ProgressStore.unlockedLevel(app))
        assertEquals(2, ProgressStore.lastLevel(app))
        assertEquals(best, ProgressStore.bestScore(app))

        val lower = open()
        val lowerView = lower.get().game.show()
        // Docking with only 5 oxygen left gives a smaller total than the first run, which docked
        // with much more.
        lowerView.world.setOxygen(5f)
        lowerView.world.dock()
        assertTrue(lowerView.totalScore() in 1 until best)
        // A tap at 30% of the height leaves the game; the lower total does not replace the saved
        // best.
        lowerView.tap(960f, 1080f * 0.3f)
        assertTrue(lower.get().isFinishing)
        assertEquals(best, ProgressStore.bestScore(app))
    }

    @Test
    fun losingShowsTheOverlayWhereTryAgainReloadsAndTheBandLeaves() {
        val activity = open().get()
        val view = activity.game.show()
        // Emptying oxygen and running one frame loses the level and shows the Lost in space…
        // overlay.
        view.world.setOxygen(0f)
        view.world.update(0.01f)
        assertEquals(State.LOST, view.world.state)
        assertTrue("Lost in space…" in view.world.drawnTexts())
        // Try Again at 55% of the height reloads the level with full oxygen.
        view.tap(960f, 1080f * 0.55f)
        assertEquals(State.PLAYING, view.world.state)
        assertEquals(100f, view.world.oxygen)
        view.world.setOxygen(0f)
        view.world.update(0.01f)
        // The same 30% band leaves from the lost overlay too, finishing the activity.
        view.tap(960f, 1080f * 0.3f)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playAgainAfterWinningRestartsAtLevelOneWithTheScoreReset() {
        ProgressStore.unlockThrough(app, 10)
        val view = open(level = 10).get().game.show()
        view.world.dock()
        // Moving the piloted ship to x = 60, near the left edge, lets the next frame count an
        // escape, which on level 10 wins the game.
        view.world.ship.x = 60f
        view.world.update(0.01f)
        assertEquals(State.WON, view.world.state)
        val total = view.totalScore()
        // Play Again at 65% of the height restarts at level 1 with the total reset and no alien
        // ship, while the won total stays saved as best.
        view.tap(960f, 1080f * 0.65f)
        assertEquals(1, view.currentLevel())
        assertEquals(0, view.totalScore())
        assertEquals(State.PLAYING, view.world.state)
        assertNull(view.world.alienShip)
        assertEquals(total, ProgressStore.bestScore(app))
    }

    @Test
    fun theTopRightCornerPausesWithItsOverlayDrawnAndAnyTapResumes() {
        val surface = PhoneSurface()
        val view = open().get().game.show(surface)
        assertTrue(surface.awaitFrames(2))
        // A tap in the top-right corner of the 1920 by 1080 screen pauses.
        view.tap(1900f, 20f)
        assertEquals(State.PAUSED, view.world.state)
        // Waiting for two more frames lets the loop draw the pause overlay before its text is
        // checked.
        assertTrue(surface.awaitFrames(2))
        assertTrue("Paused" in view.world.drawnTexts())
        // Any tap on the paused screen, here the centre, resumes.
        view.tap(960f, 540f)
        assertEquals(State.PLAYING, view.world.state)
        view.destroyGame()
    }
}
