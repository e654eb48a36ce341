/*
 * An oxygen pickup whose scale pulses from a random phase, so separate pickups pulse out of sync.
 */
package com.telnenor.atronaut.game.entities

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

class OxygenPickup(
    x: Float, y: Float,
    radius: Float = 22f,
    val oxygenAmount: Float = 25f
) : Entity(x, y, radius) {

    private var pulse = Random.nextFloat() * PI.toFloat() * 2f

    override fun update(dt: Float) {
        pulse += dt * 3f
    }

    /**
     * The scale oscillates between 0.92 and 1.08.
     */
    fun pulseScale() = 1f + sin(pulse) * 0.08f
}
