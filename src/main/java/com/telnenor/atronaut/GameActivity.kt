/*
 * Runs one game session in a single view. The start level and difficulty come from intent extras,
 * or from stored progress when the extras are absent. Both are handed to the view and then saved
 * back through ProgressStore. Callbacks from the view record completed levels and scores. Each
 * lifecycle method passes pause, resume or destroy on to the view.
 */
package com.telnenor.atronaut

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.telnenor.atronaut.databinding.ActivityGameBinding
import com.telnenor.atronaut.game.Difficulty

class GameActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGameBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityGameBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // When the extra is absent, the last stored level is used. The result is then clamped to
        // 1..unlocked, so an extra of 7 with 3 levels unlocked starts level 3.
        val startLevel = intent.getIntExtra(EXTRA_LEVEL, ProgressStore.lastLevel(this))
            .coerceIn(1, ProgressStore.unlockedLevel(this))
        val difficulty = Difficulty.fromName(
            intent.getStringExtra(Difficulty.EXTRA_NAME),
            ProgressStore.lastDifficulty(this),
        )

        binding.gameView.setDifficulty(difficulty)
        binding.gameView.startAtLevel(startLevel)
        ProgressStore.setLastLevel(this, startLevel)
        ProgressStore.setLastDifficulty(this, difficulty)

        binding.gameView.onExitRequested = {
            ProgressStore.recordScore(this, binding.gameView.totalScore())
            finish()
        }

        // ProgressStore.onLevelCompleted already writes completed+1 as the last level, and the
        // following setLastLevel then overwrites it with the view's next value.
        binding.gameView.onLevelCompleted = { completed, next ->
            ProgressStore.onLevelCompleted(this, completed)
            ProgressStore.setLastLevel(this, next)
            ProgressStore.recordScore(this, binding.gameView.totalScore())
        }
    }

    override fun onResume() {
        super.onResume()
        binding.gameView.resumeGame()
    }

    /**
     * The view is paused before super.onPause() runs.
     */
    override fun onPause() {
        binding.gameView.pauseGame()
        super.onPause()
    }

    override fun onDestroy() {
        // If onCreate fails before inflating, binding is never assigned, and touching it here
        // would throw.
        if (::binding.isInitialized) {
            binding.gameView.destroyGame()
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (::binding.isInitialized) {
            binding.gameView.pauseGame()
        }
        super.onBackPressed()
    }

    companion object {
        const val EXTRA_LEVEL = "extra_level"
    }
}
