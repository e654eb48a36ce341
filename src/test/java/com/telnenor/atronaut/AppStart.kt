package com.telnenor.atronaut

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.telnenor.atronaut.game.GameView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: opens MainActivity as the launcher would, saves the menu as
 * target/screen-menu.png, clicks Play Normal, opens the GameActivity that the click started, plays
 * the phone's surface for its GameView and saves the game's frame as target/screen-game.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val menu = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        save(draw(menu.window.decorView), "screen-menu.png")

        menu.findViewById<View>(R.id.playNormalButton).performClick()
        val started = shadowOf(menu).nextStartedActivity
        val game = Robolectric.buildActivity(GameActivity::class.java, started).setup().get()
        val gameView = game.findViewById<GameView>(R.id.gameView)
        val surface = PhoneSurface()
        gameView.surfaceCreated(surface)
        gameView.surfaceChanged(surface, 0, surface.width, surface.height)
        surface.awaitFrames(30)
        gameView.surfaceDestroyed(surface)
        save(surface.bitmap, "screen-game.png")
    }

    private fun draw(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    private fun save(bitmap: Bitmap, name: String) {
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
