package com.telnenor.atronaut

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import com.telnenor.atronaut.game.Difficulty
import com.telnenor.atronaut.game.GameView
import com.telnenor.atronaut.game.GameWorld
import com.telnenor.atronaut.game.entities.Asteroid
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas

/** Reads a private field: the tests look at the game's state where it has no getter. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

fun Any.setField(name: String, value: Any) =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this, value)

val GameView.world: GameWorld get() = field("world")
val GameWorld.asteroids: MutableList<Asteroid> get() = field("asteroids")
fun GameWorld.setOxygen(value: Float) = setField("oxygen", value)

/** A world loaded the way GameView loads it: level first, then the surface's size. */
fun world(level: Int, difficulty: Difficulty = Difficulty.NORMAL, empty: Boolean = true) =
    GameWorld().apply {
        this.difficulty = difficulty
        startLevel(level)
        resize(1920, 1080)
        // Without the level's drifting bodies, a test's own placements decide what happens.
        if (empty) listOf("asteroids", "oxygenPickups", "rocketBoosts", "toolPickups")
            .forEach { field<MutableList<*>>(it).clear() }
    }

fun GameWorld.step(seconds: Float, dt: Float = 0.02f) = repeat((seconds / dt).toInt()) { update(dt) }

fun GameWorld.dock() {
    player.x = ship.x
    player.y = ship.y
    update(0.01f)
}

/** The texts that one frame draws. */
fun GameWorld.drawnTexts(): List<String> {
    val canvas = Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
    render(canvas)
    val shadow = Shadow.extract<ShadowLegacyCanvas>(canvas)
    return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text }
}

fun View.touch(action: Int, x: Float, y: Float) {
    val event = MotionEvent.obtain(0L, 0L, action, x, y, 0)
    dispatchTouchEvent(event)
    event.recycle()
}

fun View.tap(x: Float, y: Float) {
    touch(MotionEvent.ACTION_DOWN, x, y)
    touch(MotionEvent.ACTION_UP, x, y)
}
