package com.telnenor.atronaut

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays the phone's surface for a GameView: Robolectric's own holder gives no canvas, so this one
 * hands the game loop a canvas over a bitmap of the surface's size and counts the posted frames.
 */
class PhoneSurface(val width: Int = 1920, val height: Int = 1080) : SurfaceHolder {
    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    @Volatile var framesPosted = 0
    private var frames = CountDownLatch(1)

    /** Waits until [count] more frames have been posted. */
    fun awaitFrames(count: Int): Boolean {
        frames = CountDownLatch(count)
        return frames.await(10, TimeUnit.SECONDS)
    }

    override fun lockCanvas(): Canvas = Canvas(bitmap)
    override fun lockCanvas(dirty: Rect?): Canvas = Canvas(bitmap)
    override fun unlockCanvasAndPost(canvas: Canvas) {
        framesPosted++
        frames.countDown()
    }
    override fun getSurfaceFrame() = Rect(0, 0, width, height)
    override fun getSurface(): Surface? = null
    override fun addCallback(callback: SurfaceHolder.Callback) {}
    override fun removeCallback(callback: SurfaceHolder.Callback) {}
    override fun isCreating() = false
    @Deprecated("Deprecated in Java") override fun setType(type: Int) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}
}
