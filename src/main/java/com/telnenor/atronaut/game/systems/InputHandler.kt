/*
 * Gathers input written by the UI thread and read by the game loop. onAction keeps held actions in
 * a concurrent set and turns each new ACTION press into a one-shot flag that consumeActionPress
 * clears. setAnalog stores a clamped stick vector, which movementDirection adds to held thrust
 * directions and caps at length 1. The joystick fields only mirror what the UI reports for
 * drawing.
 */
package com.telnenor.atronaut.game.systems

import java.util.concurrent.ConcurrentHashMap

/**
 * Collects pressed actions and analog movement input, plus joystick visual state.
 */
class InputHandler {

    enum class Action {
        THRUST_UP,
        THRUST_DOWN,
        THRUST_LEFT,
        THRUST_RIGHT,
        BOOST,
        ACTION,
        PAUSE
    }

    // Written by the UI thread and read by the game loop's thread.
    private val pressed: MutableSet<Action> = ConcurrentHashMap.newKeySet()

    @Volatile var actionHeld = false
        private set
    @Volatile private var actionPressedEdge = false
    @Volatile private var analogX = 0f
    @Volatile private var analogY = 0f

    @Volatile var joystickActive = false
        private set
    @Volatile var joystickBaseX = 0f
        private set
    @Volatile var joystickBaseY = 0f
        private set
    @Volatile var joystickKnobX = 0f
        private set
    @Volatile var joystickKnobY = 0f
        private set

    fun onAction(action: Action, isPressed: Boolean) {
        if (isPressed) pressed += action else pressed -= action

        when (action) {
            Action.ACTION -> {
                if (isPressed) {
                    // The flag is set only on the change from not held to held, so repeated
                    // pressed events while held do not fire again.
                    if (!actionHeld) actionPressedEdge = true
                    actionHeld = true
                } else {
                    actionHeld = false
                }
            }
            else -> Unit
        }
    }

    /** Returns true once per press. */
    fun consumeActionPress(): Boolean {
        if (actionPressedEdge) {
            actionPressedEdge = false
            return true
        }
        return false
    }

    fun setAnalog(x: Float, y: Float) {
        // Each axis is clamped to -1..1 on its own, so a diagonal such as (1, 1) has length about
        // 1.41 until movementDirection scales it down.
        analogX = x.coerceIn(-1f, 1f)
        analogY = y.coerceIn(-1f, 1f)
    }

    fun setJoystickVisual(active: Boolean, baseX: Float, baseY: Float, knobX: Float, knobY: Float) {
        joystickActive = active
        joystickBaseX = baseX
        joystickBaseY = baseY
        joystickKnobX = knobX
        joystickKnobY = knobY
    }

    fun clearMovement() {
        analogX = 0f
        analogY = 0f
        // Only the thrust directions are removed, so a held BOOST still counts after this.
        pressed.remove(Action.THRUST_UP)
        pressed.remove(Action.THRUST_DOWN)
        pressed.remove(Action.THRUST_LEFT)
        pressed.remove(Action.THRUST_RIGHT)
        joystickActive = false
    }

    fun clearAction() {
        actionHeld = false
        actionPressedEdge = false
        pressed.remove(Action.ACTION)
    }

    fun clearAll() {
        clearMovement()
        clearAction()
        // Also drops BOOST and PAUSE, which neither clear method above removes.
        pressed.clear()
    }

    fun movementDirection(): Pair<Float, Float> {
        var vx = analogX
        var vy = analogY
        // Example: analog (0.8, 0) plus THRUST_RIGHT gives vx 1.8 and mag 1.8, so the result is
        // (1, 0); LEFT and RIGHT held together cancel out.
        if (Action.THRUST_LEFT in pressed) vx -= 1f
        if (Action.THRUST_RIGHT in pressed) vx += 1f
        if (Action.THRUST_UP in pressed) vy -= 1f
        if (Action.THRUST_DOWN in pressed) vy += 1f

        val mag = kotlin.math.sqrt(vx * vx + vy * vy)
        return if (mag > 1f) vx / mag to vy / mag else vx to vy
    }

    fun isBoosting(): Boolean = Action.BOOST in pressed
}
