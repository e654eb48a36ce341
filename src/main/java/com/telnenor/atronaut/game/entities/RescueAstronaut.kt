package com.telnenor.atronaut.game.entities

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

class RescueAstronaut(
    x: Float, y: Float,
    radius: Float = 16f,
    val maxOxygen: Float = 80f
) : Entity(x, y, radius) {

    var oxygen = maxOxygen
        private set

    var heldTool: PlayerTool? = null
        private set

    var rescued      = false
        private set
    var lost         = false
        private set

    /** 0-based slot index: 0 = first in the chain, each subsequent one stacks further back. */
    var followSlot = 0

    private var driftAngle = Random.nextFloat() * PI.toFloat() * 2f
    private val driftSpeed = 12f + Random.nextFloat() * 18f
    private var bobPhase   = Random.nextFloat() * PI.toFloat() * 2f
    var facingDeg = 0f
        private set

    /**
     * Only an astronaut that is neither lost nor already rescued can be rescued; rescue refills
     * oxygen.
     */
    fun rescue() {
        if (lost || rescued) return
        rescued = true
        oxygen = maxOxygen
    }

    /**
     * Lost is final here: nothing resets it, and oxygen, damage and tools are ignored afterwards.
     */
    fun markLost() {
        lost      = true
        active    = false
        rescued   = false
        heldTool  = null
    }

    fun applyDamage(amount: Float) {
        // Damage also drains rescued astronauts and can lose them.
        if (lost) return
        oxygen = (oxygen - amount).coerceAtLeast(0f)
        if (oxygen <= 0f) markLost()
    }

    /**
     * Gives oxygen to this astronaut from a collected pickup. Returns how much was
     * actually absorbed (0 once lost, and capped by the oxygen they have room for).
     */
    fun collectOxygen(amount: Float): Float {
        if (lost) return 0f
        val before = oxygen
        oxygen = (oxygen + amount).coerceAtMost(maxOxygen)
        return oxygen - before
    }

    /** Gives this astronaut a tool with the given number of charges. */
    fun collectTool(toolType: ToolType, charges: Int) {
        if (lost) return
        heldTool = PlayerTool(toolType, charges)
    }

    fun hasLaserTool(): Boolean =
        heldTool?.toolType == ToolType.LASER_CUTTER && heldTool!!.hasCharges()

    fun followPlayer(playerX: Float, playerY: Float, dt: Float) {
        if (!rescued || lost) return

        // Stack formation: slot 0 sits 40px from the player, each slot beyond adds
        // another 28px of distance, spread along an arc by slot index.
        val formationRadius = 40f + followSlot * 28f
        // Each slot turns the trail another 0.9 rad; for example, slot 2 sits 96 px back at 1.8
        // rad.
        val trailAngle = followSlot * 0.9f
        val targetX = playerX - cos(trailAngle) * formationRadius
        val targetY = playerY - sin(trailAngle) * formationRadius

        val dx = targetX - x
        val dy = targetY - y
        // blend is 0.05 at 60 fps and reaches 1 once dt is 1/3 s or more.
        val blend = (dt * 180f / 60f).coerceIn(0f, 1f)
        x += blend * dx * 8f * dt
        y += blend * dy * 8f * dt
        // At 60 fps this closes about 9.5% of the remaining gap per frame (1 - e^-0.1).
        x += (targetX - x) * (1f - exp(-6f * dt))
        y += (targetY - y) * (1f - exp(-6f * dt))
        // Facing uses the offset measured before moving; an offset of 2 px or less keeps the old
        // heading.
        facingLikeVelocity(dx, dy)
    }

    private fun facingLikeVelocity(dx: Float, dy: Float) {
        if (hypot(dx.toDouble(), dy.toDouble()) > 2.0)
            facingDeg = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
    }

    override fun update(dt: Float) {
        // Bobbing advances before the lost check, so it keeps running in every state.
        bobPhase += dt * 2f
        if (lost) return

        // Only drifting astronauts move here and lose oxygen: 1.8 per second, so a full 80 lasts
        // about 44 s.
        if (!rescued) {
            // The drift heading wanders by at most ±0.2 rad per second.
            driftAngle += (Random.nextFloat() - 0.5f) * 0.4f * dt
            vx = cos(driftAngle) * driftSpeed
            vy = sin(driftAngle) * driftSpeed
            super.update(dt)
            oxygen = (oxygen - dt * 1.8f).coerceAtLeast(0f)
            if (oxygen <= 0f) markLost()
        }
    }

    fun bobOffset() = sin(bobPhase) * 3f

    fun oxygenFraction() = (oxygen / maxOxygen).coerceIn(0f, 1f)
}
