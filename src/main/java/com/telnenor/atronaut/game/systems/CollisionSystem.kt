package com.telnenor.atronaut.game.systems

import android.graphics.RectF
import kotlin.math.sqrt

/**
 * 2D geometry helpers.
 */
class CollisionSystem {

    fun intersects(a: RectF, b: RectF): Boolean = RectF.intersects(a, b)

    /**
     * Push two circular bodies apart so they no longer overlap.
     * Each moves half the overlap along the x1→x2 axis.
     * Returns new centers (x1′, y1′, x2′, y2′), or null if already separated / coincident.
     */
    fun separateCircles(
        x1: Float, y1: Float, r1: Float,
        x2: Float, y2: Float, r2: Float
    ): Pair<Pair<Float, Float>, Pair<Float, Float>>? {
        val dx = x2 - x1
        val dy = y2 - y1
        val dist = sqrt(dx * dx + dy * dy)
        val sumR = r1 + r2
        // Coincident centers give no push direction, and dividing by a near-zero distance would
        // blow up the normal.
        if (dist >= sumR || dist < 0.0001f) return null

        val overlap = sumR - dist
        val nx = dx / dist
        val ny = dy / dist
        val half = overlap * 0.5f

        // Example: centers (0,0) and (1,0), both radius 1: overlap 1, so results are (-0.5,0) and
        // (1.5,0).
        return (x1 - nx * half to y1 - ny * half) to (x2 + nx * half to y2 + ny * half)
    }

    fun circlesOverlap(
        x1: Float, y1: Float, r1: Float,
        x2: Float, y2: Float, r2: Float
    ): Boolean {
        val dx = x2 - x1
        val dy = y2 - y1
        val sumR = r1 + r2
        return dx * dx + dy * dy <= sumR * sumR
    }
}
