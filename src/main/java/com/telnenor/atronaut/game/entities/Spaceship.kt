package com.telnenor.atronaut.game.entities

import android.graphics.RectF
import kotlin.math.sin

class Spaceship(x: Float, y: Float, radius: Float = 48f): Entity(x, y, radius) {

    private var bobPhase = 0f

    // Docking zone — rectangle around the ship
    fun getDockBounds(): RectF {
        // The dock box is 2.2 radii wide and 1.8 tall; it ignores bobOffset.
        val half = radius * 1.1f
        return RectF(x - half, y - radius * 0.9f, x + half, y + radius * 0.9f)
    }

    override fun update(dt: Float) {
        // Gentle bob animation for visual flavour
        bobPhase += dt * 1.4f
    }

    fun bobOffset() = sin(bobPhase) * 6f
}
