/*
 * A visual particle that moves with drag and fades its alpha as life drains. It can also shrink,
 * and it deactivates at zero life.
 */
package com.telnenor.atronaut.game.entities

class Particle(
    x: Float,
    y: Float,
    vx: Float,
    vy: Float,
    var life: Float,
    val maxLife: Float,
    val color: Int,
    var size: Float,
    val shrink: Boolean = true
) {
    var px = x
    var py = y
    var pvx = vx
    var pvy = vy
    var active = true

    fun update(dt: Float) {
        if (!active) return
        px += pvx * dt
        py += pvy * dt
        // Slight drag
        pvx *= 0.96f
        pvy *= 0.96f
        life -= dt
        if (life <= 0f) active = false
    }

    fun alpha(): Int = ((life / maxLife).coerceIn(0f, 1f) * 255).toInt()

    /**
     * Shrinking stops at 10% of size, so the particle never vanishes before it deactivates.
     */
    fun currentSize(): Float = if (shrink) size * (life / maxLife).coerceIn(0.1f, 1f) else size
}
