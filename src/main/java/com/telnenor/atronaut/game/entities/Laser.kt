/*
 * A projectile whose direction is scaled to a fixed speed at creation. It deactivates itself when
 * its lifetime runs out.
 */
package com.telnenor.atronaut.game.entities

import kotlin.math.atan2
import kotlin.math.hypot

class Laser(
    x: Float,
    y: Float,
    dirX: Float,
    dirY: Float,
    val owner: LaserOwner,
    speed: Float = 220f,
    radius: Float = 8f,
    val damage: Float = 10f,
    val maxLifetime: Float = 4f
) : Entity(x, y, radius) {

    var lifetime: Float = maxLifetime
        private set

    init {
        // The floor avoids division by zero, and a zero direction gives zero velocity.
        val len = hypot(dirX, dirY).coerceAtLeast(0.001f)
        vx = (dirX / len) * speed
        vy = (dirY / len) * speed
    }

    val facingDeg: Float get() =
        Math.toDegrees(atan2(vy.toDouble(), vx.toDouble())).toFloat()

    override fun update(dt: Float) {
        super.update(dt)
        lifetime -= dt
        if (lifetime <= 0f) active = false
    }
}
