/*
 * Moves the player's astronaut with thrust, a timed boost and knockback, which all add to one
 * velocity. update() then ticks the timers, applies drag, caps the speed and moves the position.
 * clampToWorld only pins the position inside the world bounds.
 */
package com.telnenor.atronaut.game.entities

import kotlin.math.atan2
import kotlin.math.hypot

class Astronaut(x: Float, y: Float, radius: Float = 18f) : Entity(x, y, radius) {

    private val baseMaxSpeed = 250f
    private val baseThrustPower = 300f
    /**
     * Drag is applied once per update call and does not depend on dt.
     */
    private val drag = 0.98f

    var boostRemaining = 0f
        private set
    var boostCooldown = 0f
        private set

    private val boostDuration = 3f
    private val boostCooldownDuration = 1.5f
    private val boostMultiplier = 2f

    var facingDeg = 0f
        private set

    val isBoosting: Boolean get() = boostRemaining > 0f

    fun applyBoost() {
        // A boost can start only once the cooldown is 0. The cooldown (1.5 s) is shorter than the
        // boost (3 s), so the boost can be retriggered mid-boost to refill the full 3 s.
        if (boostCooldown > 0f) return
        boostRemaining     = boostDuration
        boostCooldown      = boostCooldownDuration
    }

    fun applyThrust(dirX: Float, dirY: Float, dt: Float) {
        if (dirX == 0f && dirY == 0f) return
        val m = if (isBoosting) boostMultiplier else 1f
        vx += dirX * baseThrustPower * m * dt
        vy += dirY * baseThrustPower * m * dt
        facingDeg = Math.toDegrees(atan2(vy.toDouble(), vx.toDouble())).toFloat()
    }

    /** Shoves the astronaut away from a source position. */
    fun knockBackFrom(ox: Float, oy: Float, force: Float) {
        val dx = x - ox
        val dy = y - oy
        // Length is floored at 1 so that no division by zero happens. At exact overlap, dx and dy
        // are 0 and the push is zero.
        val len = hypot(dx, dy).coerceAtLeast(1f)
        vx += dx / len * force
        vy += dy / len * force
        facingDeg = Math.toDegrees(atan2(vy.toDouble(), vx.toDouble())).toFloat()
    }

    fun clampToWorld(worldW: Float, worldH: Float) {
        x = x.coerceIn(radius, worldW - radius)
        y = y.coerceIn(radius, worldH - radius)
    }

    override fun update(dt: Float) {
        if (boostRemaining > 0f) boostRemaining = (boostRemaining - dt).coerceAtLeast(0f)
        if (boostCooldown  > 0f) boostCooldown  = (boostCooldown  - dt).coerceAtLeast(0f)

        vx *= drag
        vy *= drag

        val spd = if (isBoosting) baseMaxSpeed * boostMultiplier else baseMaxSpeed
        val cur = hypot(vx, vy)
        // The cap scales velocity down but keeps its direction. For example, 300 px/s unboosted
        // becomes 250 px/s.
        if (cur > spd) { val s = spd / cur; vx *= s; vy *= s }

        x += vx * dt
        y += vy * dt
        // Facing uses the speed from before the cap and changes only above 10 px/s, so a
        // near-still astronaut keeps its last heading.
        if (cur > 10f)
            facingDeg = Math.toDegrees(atan2(vy.toDouble(), vx.toDouble())).toFloat()
    }
}
