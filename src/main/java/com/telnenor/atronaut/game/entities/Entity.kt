package com.telnenor.atronaut.game.entities

import android.graphics.RectF

/** Base of every body in the world: a circle at (x, y) that moves by its velocity. */
open class Entity(var x: Float, var y: Float, val radius: Float) {
    var vx = 0f
    var vy = 0f
    var active = true

    /** The box around the body. */
    val bounds: RectF get() = RectF(x - radius, y - radius, x + radius, y + radius)

    open fun update(dt: Float) {
        x += vx * dt
        y += vy * dt
    }
}
