/*
 * A boost pickup whose scale pulses between 0.88 and 1.12 from a random starting phase.
 */
package com.telnenor.atronaut.game.entities

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

class RocketBoost(
    x: Float, y: Float,
    radius: Float = 20f
) : Entity(x, y, radius) {

    private var pulse = Random.nextFloat() * PI.toFloat() * 2f

    override fun update(dt: Float) {
        pulse += dt * 4f
    }

    fun pulseScale() = 1f + sin(pulse) * 0.12f
}
