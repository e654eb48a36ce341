/*
 * An asteroid that keeps its starting velocity, spins at a random rate and wraps to the opposite
 * side of the world.
 */
package com.telnenor.atronaut.game.entities

import kotlin.random.Random

class Asteroid(x: Float, y: Float, radius: Float, initialVx: Float = 0f, initialVy: Float = 0f): Entity(x, y, radius) {

    /**
     * Spin is 20 to 80 degrees per second, in a random direction.
     */
    private val spinSpeed = (Random.nextFloat() * 60f + 20f) * if (Random.nextBoolean()) 1 else -1
    private var rotationDeg = 0f

    init {
        vx = initialVx
        vy = initialVy
    }

    fun getRotationDeg(): Float = rotationDeg

    override fun update(dt: Float) {
        super.update(dt)
        rotationDeg = (rotationDeg + spinSpeed * dt) % 360f
    }

    fun wrapInWorld(worldW: Float, worldH: Float) {
        // The radius margin lets the asteroid leave the world fully before it reappears on the far
        // side.
        if (x < -radius) x = worldW + radius
        if (x > worldW + radius) x = -radius
        if (y < -radius) y = worldH + radius
        if (y > worldH + radius) y = -radius
    }
}
