/*
 * A tool pickup, by default a laser cutter with 5 charges. It spins at 90 degrees per second from
 * a random start angle.
 */
package com.telnenor.atronaut.game.entities

import kotlin.random.Random

class ToolPickup(
    x: Float, y: Float,
    radius: Float = 20f,
    val toolType: ToolType = ToolType.LASER_CUTTER,
    val charges: Int = 5
) : Entity(x, y, radius) {

    private var spin = Random.nextFloat() * 360f

    override fun update(dt: Float) {
        spin = (spin + dt * 90f) % 360f
    }

    fun rotationDeg() = spin
}
