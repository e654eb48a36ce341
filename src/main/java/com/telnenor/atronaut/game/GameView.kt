/*
 * A SurfaceView that drives a GameLoop thread over a GameWorld and turns multi-touch input into
 * joystick, action-button and overlay taps. Surface callbacks build and start the loop on
 * creation, pass the surface size to the world on change, and stop and drop the loop on
 * destruction. A finger press is routed by the world's state. In PLAYING it can claim the joystick
 * or the action button, and the claiming pointer ID is stored so that later moves and lifts affect
 * only that control. In the overlay states, held controls are released and taps on a button
 * rectangle or a menu band either advance, retry or restart play, or hand navigation to the host
 * through onExitRequested and onLevelCompleted.
 */
package com.telnenor.atronaut.game

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.telnenor.atronaut.ProgressStore
import com.telnenor.atronaut.game.systems.InputHandler
import kotlin.math.hypot

/**
 * The custom SurfaceView that hosts the entire game presentation. Owns the
 * [GameLoop], the [GameWorld] model, and all touch input dispatch.
 */
class GameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    /**
     * Created once with the view and kept across surface recreation, and every new GameLoop is
     * handed this same instance.
     */
    private val world = GameWorld()
    /**
     * Null while there is no surface.
     */
    private var gameLoop: GameLoop? = null

    var onExitRequested: (() -> Unit)? = null
    /**
     * Called after nextLevel with the level just finished and the one now loaded.
     */
    var onLevelCompleted: ((Int, Int) -> Unit)? = null  // (completed, next)

    /**
     * Android pointer IDs that own the joystick and the action button, where -1 means no finger
     * holds that control.
     */
    private var joystickPointerId = -1
    private var actionPointerId = -1

    /**
     * A fraction of the joystick radius: a radius of 100 px gives an 18 px dead zone where analog
     * output is zero.
     */
    private val deadZoneFraction = 0.18f   // joystick center -> ignore small drags

    init {
        holder.addCallback(this)
        isFocusable = true
    }

    /**
     * A loop built later in surfaceCreated passes this same value back through its constructor.
     */
    fun setDifficulty(d: Difficulty) { world.difficulty = d }
    fun startAtLevel(levelNumber: Int) { world.startLevel(levelNumber) }
    fun currentLevel(): Int = world.currentLevel
    fun totalScore(): Int = world.scoreManager.totalScore

    override fun surfaceCreated(holder: SurfaceHolder) {
        // A Thread can be started only once, so a terminated loop is replaced, while an existing
        // one is reused and startLoop calls start only in the NEW state.
        if (gameLoop == null || gameLoop?.state == Thread.State.TERMINATED) {
            gameLoop = GameLoop(holder, world, difficulty = world.difficulty)
        }
        gameLoop?.startLoop()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        world.resize(w, h)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // stopLoop waits up to one second for the thread, and the reference is then cleared so the
        // next surfaceCreated builds a fresh loop.
        gameLoop?.stopLoop()
        gameLoop = null
    }

    fun resumeGame() {
        gameLoop?.resumeLoop()
        // Only PAUSED is toggled, so a LOST, WON or LEVEL_COMPLETE overlay stays as it is.
        if (world.state == GameWorld.State.PAUSED) {
            world.togglePause()
        }
    }

    fun pauseGame() {
        // Only PLAYING is toggled, so pausing over an overlay screen leaves that screen in place,
        // and then the loop thread stops updating.
        if (world.state == GameWorld.State.PLAYING) {
            world.togglePause()
        }
        gameLoop?.pauseLoop()
    }

    fun destroyGame() {
        gameLoop?.stopLoop()
        gameLoop = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // actionMasked drops the pointer-index bits, so the first finger and any extra finger
        // share a branch.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = event.actionIndex
                handlePointerDown(event.getPointerId(idx), event.getX(idx), event.getY(idx))
            }
            MotionEvent.ACTION_MOVE -> {
                // A MOVE event carries every pointer, but handlePointerMove acts only on the
                // joystick owner.
                for (i in 0 until event.pointerCount) {
                    handlePointerMove(event.getPointerId(i), event.getX(i), event.getY(i))
                }
            }
            // A cancelled gesture releases every finger's control.
            MotionEvent.ACTION_CANCEL -> clearActivePointers()
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> {
                // For ACTION_UP, pointer index 0 is used. For POINTER_UP, actionIndex names the
                // lifted finger.
                val idx = if (event.actionMasked == MotionEvent.ACTION_UP) 0
                           else event.actionIndex
                // handlePointerUp releases whichever control this ID owned, and lifting an
                // untracked finger does nothing.
                handlePointerUp(event.getPointerId(idx), event.getX(idx), event.getY(idx))
            }
        }
        // The event is always consumed so this view keeps receiving later moves and lifts.
        return true
    }

    private fun handlePointerDown(id: Int, x: Float, y: Float) {
        when (world.state) {
            // Checks in priority order: the pause corner (right 10%, top 10%), then the action
            // button, then the joystick. For example, on a 1080×1920 surface a tap at (1000, 150)
            // pauses the game.
            GameWorld.State.PLAYING -> {
                // Pause button (top-right corner)
                if (x > width * 0.90f && y < height * 0.10f) {
                    world.togglePause()
                    return
                }
                // The action zone's circle can match even while the button is hidden, so
                // visibility is checked here as well.
                if (isInActionZone(x, y) && world.isActionButtonVisible) {
                    actionPointerId = id
                    world.inputHandler.onAction(InputHandler.Action.ACTION, true)
                    return
                }
                // The joystick is claimed by its own zone, or by any left-half tap while no finger
                // holds it; a new finger in the zone takes over the stored ID.
                if (isInJoystickZone(x, y) ||
                    (joystickPointerId < 0 && !isInActionZone(x, y) && x < width * 0.5f)) {
                    joystickPointerId = id
                    updateJoystick(x, y, active = true)
                }
            }
            GameWorld.State.LEVEL_COMPLETE -> {
                // Every overlay state first drops held controls so no stale movement or action
                // carries over.
                clearActivePointers()
                if (isInOverlayButton(x, y, height * 0.62f)) {
                    // Read before nextLevel changes currentLevel.
                    val completed = world.currentLevel
                    if (world.hasNextLevel()) {
                        world.nextLevel()
                        onLevelCompleted?.invoke(completed, world.currentLevel)
                        gameLoop?.resumeLoop()
                    } else {
                        onExitRequested?.invoke()
                    }
                } else if (isInMenuTapZone(x, y)) {
                    onExitRequested?.invoke()
                }
            }
            GameWorld.State.WON -> {
                clearActivePointers()
                // The restart button is centred at 65% of height.
                if (isInOverlayButton(x, y, height * 0.65f)) {
                    // Recorded before startLevel(1) and resetSession so the finished run's total
                    // is saved.
                    ProgressStore.recordScore(context, totalScore())
                    world.startLevel(1)
                    world.scoreManager.resetSession()
                    gameLoop?.resumeLoop()
                } else if (isInMenuTapZone(x, y)) {
                    onExitRequested?.invoke()
                }
            }
            GameWorld.State.LOST -> {
                clearActivePointers()
                // The retry button is at 55% of height, and resetLevel replays the current level.
                if (isInOverlayButton(x, y, height * 0.55f)) {
                    world.resetLevel()
                    gameLoop?.resumeLoop()
                } else if (isInMenuTapZone(x, y)) {
                    onExitRequested?.invoke()
                }
            }
            GameWorld.State.PAUSED -> {
                clearActivePointers()
                // Any tap anywhere unpauses.
                world.togglePause()
                gameLoop?.resumeLoop()
            }
        }
    }

    private fun handlePointerMove(id: Int, x: Float, y: Float) {
        // Moves outside PLAYING are ignored, so taps on an overlay never steer.
        if (world.state != GameWorld.State.PLAYING) return
        if (id == joystickPointerId) updateJoystick(x, y, active = true)
    }

    private fun handlePointerUp(id: Int, x: Float, y: Float) {
        if (id == joystickPointerId) {
            joystickPointerId = -1
            // Zeroes movement and returns the hidden knob to the centre.
            world.inputHandler.clearMovement()
            world.inputHandler.setJoystickVisual(false, world.joystickCenterX, world.joystickCenterY,
                                                  world.joystickCenterX, world.joystickCenterY)
        }
        if (id == actionPointerId) {
            actionPointerId = -1
            // Sends the release first, then clears the action.
            world.inputHandler.onAction(InputHandler.Action.ACTION, false)
            world.inputHandler.clearAction()
        }
    }

    private fun isInOverlayButton(x: Float, y: Float, cy: Float): Boolean {
        // On 1080×1920 with cy 1190.4 (62%), the hit box spans x 275.4..804.6 and y
        // 1094.4..1286.4.
        val buttonWidth = width * 0.45f
        val buttonHeight = height * 0.07f
        val cx = width / 2f
        val hitPadX = width * 0.02f
        val hitPadY = height * 0.015f
        return x in (cx - buttonWidth / 2f - hitPadX)..(cx + buttonWidth / 2f + hitPadX)
            && y in (cy - buttonHeight / 2f - hitPadY)..(cy + buttonHeight / 2f + hitPadY)
    }

    private fun isInMenuTapZone(x: Float, y: Float): Boolean {
        // A full-width band; at height 1920 it covers y between 230.4 and 806.4.
        return y < height * 0.42f && y > height * 0.12f
    }

    private fun clearActivePointers() {
        // Does nothing unless a control is held, so repeated overlay taps don't resend clears.
        if (joystickPointerId >= 0 || actionPointerId >= 0) {
            joystickPointerId = -1
            actionPointerId = -1
            world.inputHandler.clearMovement()
            world.inputHandler.clearAction()
            world.inputHandler.setJoystickVisual(false, world.joystickCenterX, world.joystickCenterY,
                                                  world.joystickCenterX, world.joystickCenterY)
        }
    }

    private fun isInJoystickZone(x: Float, y: Float): Boolean {
        val cx = world.joystickCenterX
        val cy = world.joystickCenterY
        val r  = world.joystickRadius * 1.6f   // generous hit zone
        // Either 1.6× the joystick radius around its centre, or the bottom-left region (left 40%,
        // below 55%).
        return hypot(x - cx, y - cy) <= r || (x < width * 0.4f && y > height * 0.55f)
    }

    private fun isInActionZone(x: Float, y: Float): Boolean {
        val cx = world.actionButtonX
        val cy = world.actionButtonY
        val r  = world.actionButtonRadius * 1.5f
        // Either 1.5× the button radius, or the bottom-right region (right 35%, below 60%) while
        // the button is visible.
        return hypot(x - cx, y - cy) <= r
            || (x > width * 0.65f && y > height * 0.6f && world.isActionButtonVisible)
    }

    /** Map a finger position into joystick-relative analog vector. */
    private fun updateJoystick(touchX: Float, touchY: Float, active: Boolean) {
        val cx = world.joystickCenterX
        val cy = world.joystickCenterY
        val radius = world.joystickRadius
        val dx = touchX - cx
        val dy = touchY - cy
        val dist = hypot(dx, dy)
        val deadZone = radius * deadZoneFraction
        // The knob is clamped to the rim but keeps the finger's direction.
        val clampedDist = dist.coerceAtMost(radius)
        // Guards against dividing by a near-zero distance when the finger sits on the centre.
        val ux = if (dist > 0.001f) dx / dist else 0f
        val uy = if (dist > 0.001f) dy / dist else 0f
        val knobX = cx + ux * clampedDist
        val knobY = cy + uy * clampedDist

        world.inputHandler.setJoystickVisual(active, cx, cy, knobX, knobY)

        // Inside the dead zone the output is zero, but the knob is still drawn under the finger.
        if (dist < deadZone) {
            world.inputHandler.setAnalog(0f, 0f)
        } else {
            // Maps dead zone to rim onto 0..1 and clamps beyond the rim. With radius 100, a dist
            // of 59 gives t 0.5 and curve 0.5, and a dist of 40 gives t ≈0.268 and curve ≈0.177.
            val t = ((dist - deadZone) / (radius - deadZone)).coerceIn(0f, 1f)
            // smoothstep curve for nicer feel
            val curve = t * t * (3f - 2f * t)
            // The vector's length equals curve, at most 1, and it points along the finger's
            // direction.
            world.inputHandler.setAnalog(ux * curve, uy * curve)
        }
    }
}
