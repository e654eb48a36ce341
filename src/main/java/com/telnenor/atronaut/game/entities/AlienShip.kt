/*
 * Moves an alien ship around a patrol loop centered on a settable point and tracks its health
 * until it is destroyed. On each fire cooldown it returns a new alien-owned laser aimed at the
 * main target or, sometimes, at a secondary one.
 */
package com.telnenor.atronaut.game.entities

import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Alien ships that patrol the patch and shoot lasers. */
class AlienShip(
    x: Float, y: Float,
    radius: Float = 70f,
    val maxHealth: Float = 100f
) : Entity(x, y, radius) {

    var health = maxHealth
        private set
    var isDestroyed = false
        private set

    /**
     * The first shot comes 1.5 s after spawn, and later shots come every fireInterval.
     */
    private var fireCooldown = 1.5f
    private val fireInterval = 1.8f

    private var movePhase = 0f
    private val moveRadius = 180f

    /** Center of this alien's patrol loop; starts at its spawn spot. */
    private var centerX = x
    private var centerY = y

    fun setPatrolCenter(cx: Float, cy: Float) { centerX = cx; centerY = cy }

    fun takeDamage(amount: Float) {
        if (isDestroyed) return
        // Health is floored at 0. Once the ship is destroyed, the early return ignores further
        // damage and the ship is deactivated.
        health = (health - amount).coerceAtLeast(0f)
        if (health <= 0f) {
            isDestroyed = true
            active = false
        }
    }

    fun healthFraction() = (health / maxHealth).coerceIn(0f, 1f)

    fun updateAndMaybeFire(
        dt: Float,
        targetX: Float,
        targetY: Float,
        secondaryTargets: List<Pair<Float, Float>>
    ): Laser? {
        if (isDestroyed) return null
        movePhase += 0.45f * dt
        this.x = centerX + cos(movePhase) * moveRadius
        // The x and y phases advance at different rates (1 vs 0.7), so the path is a wandering
        // loop rather than a circle. The vertical swing is 0.55 × 180 = 99 px.
        this.y = centerY + sin(movePhase * 0.7).toFloat() * (moveRadius * 0.55f)

        fireCooldown -= dt
        if (fireCooldown > 0f) return null
        // The cooldown resets to the full interval and drops any overshoot, so a call returns at
        // most one laser.
        fireCooldown = fireInterval

        // When any secondary targets exist, one is picked at random 35% of the time.
        val (tx, ty) = if (secondaryTargets.isNotEmpty() && Random.nextFloat() < 0.35f) {
            secondaryTargets.random()
        } else {
            targetX to targetY
        }

        val dx = tx - x
        val dy = ty - y
        // The direction is passed unnormalized, and Laser scales it to its speed.
        return Laser(
            x = x, y = y,
            dirX = dx, dirY = dy,
            owner = LaserOwner.ALIEN,
            speed = 160f,
            radius = 10f,
            damage = 18f,
            maxLifetime = 5f
        )
    }
}
