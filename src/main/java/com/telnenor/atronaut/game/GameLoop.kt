package com.telnenor.atronaut.game

import android.graphics.Canvas
import android.view.SurfaceHolder

/**
 * Variable-dt loop running on its own thread (NOT the activity thread).
 * Targets [targetFps] frames per second.
 *
 * Lifecycle:
 *  - [startLoop] called from GameView surfaceCreated
 *  - [pauseLoop] called from GameView.pauseGame
 *  - [resumeLoop] called from GameView.resumeGame and the overlay buttons
 *  - [stopLoop] called from GameView surfaceDestroyed / destroyGame
 */
class GameLoop(
    private val surfaceHolder: SurfaceHolder,
    private val world: GameWorld,
    private val targetFps: Int = 60,
    difficulty: Difficulty = Difficulty.NORMAL
) : Thread("AstronautGameLoop") {

    @Volatile private var running = false
    @Volatile private var paused  = false

    /**
     * At the default 60 fps this is 16_666_666 ns. A targetFps of 0 throws ArithmeticException
     * here.
     */
    private val framePeriodNs = 1_000_000_000L / targetFps
    private val maxDeltaSeconds = 0.05f   // 50 ms cap: avoids huge physics jumps on hiccups

    init {
        world.difficulty = difficulty
    }

    fun startLoop() {
        running = true
        paused  = false
        // A Thread can be started only once, so a loop that has already run is never restarted
        // here. A fresh GameLoop is needed instead.
        if (state == State.NEW) start()
    }

    fun pauseLoop()  { paused = true }
    fun resumeLoop() { paused = false }

    fun stopLoop() {
        running = false
        paused  = false
        try {
            // Waits at most one second for run() to notice running = false, so the thread may
            // still be alive when this returns.
            join(1000)
        } catch (e: InterruptedException) {
            interrupt()
        }
    }

    override fun run() {
        var lastTimeNs = System.nanoTime()

        while (running) {
            if (paused) {
                // Keeps the clock current while paused, so the first frame after resuming does not
                // count the whole pause as delta.
                lastTimeNs = System.nanoTime()
                sleepQuiet(16)
                continue
            }

            val now   = System.nanoTime()
            // Example: a 200 ms stall gives 0.2 s, which is capped to 0.05 s.
            val deltaSeconds = ((now - lastTimeNs) / 1_000_000_000f)
                .coerceAtMost(maxDeltaSeconds)
            lastTimeNs = now

            // -- update --
            world.update(deltaSeconds)

            // -- render --
            var canvas: Canvas? = null
            try {
                canvas = surfaceHolder.lockCanvas()
                if (canvas != null) {
                    synchronized(surfaceHolder) {
                        world.render(canvas)
                    }
                }
            } catch (e: Exception) {
                // Surface lost or recreating - skip frame
            } finally {
                if (canvas != null) {
                    try { surfaceHolder.unlockCanvasAndPost(canvas) } catch (_: Exception) {}
                }
            }

            // -- pace the loop --
            val renderEnd  = System.nanoTime()
            // Measured from frame start, so it covers update and render. At 60 fps with 10 ms of
            // work, 6_666_666 ns remain and 6 ms is slept, because integer division truncates.
            val frameWorkNs = renderEnd - now
            val remainingNs = framePeriodNs - frameWorkNs
            if (remainingNs > 0L) {
                val ms = remainingNs / 1_000_000L
                sleepQuiet(ms)
            }
        }
    }

    private fun sleepQuiet(ms: Long) {
        try {
            // At least 1 ms, so a remainder under 1 ms still yields the CPU.
            sleep(ms.coerceAtLeast(1L))
        } catch (e: InterruptedException) {
            interrupt()
        }
    }
}
