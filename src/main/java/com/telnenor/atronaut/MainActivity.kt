/*
 * Serves as the main menu. Two buttons start GameActivity at level 1 with a fixed difficulty, and
 * Continue reopens the stored last level and difficulty. Continue is shown only once progress
 * beyond level 1 exists. It is refreshed on create and again on every resume, so it reflects
 * levels reached in a finished game session. Dialogs show help and stored stats, and offer a
 * progress reset.
 */
package com.telnenor.atronaut

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.telnenor.atronaut.databinding.ActivityMainBinding
import com.telnenor.atronaut.game.Difficulty

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.playEasyButton.setOnClickListener {
            launchLevel(1, Difficulty.EASY)
        }
        binding.playNormalButton.setOnClickListener {
            launchLevel(1, Difficulty.NORMAL)
        }
        binding.continueButton.setOnClickListener {
            // These stored values are clamped again by GameActivity, so an outdated level cannot
            // go past the unlocked one.
            launchLevel(ProgressStore.lastLevel(this), ProgressStore.lastDifficulty(this))
        }
        binding.howToPlayButton.setOnClickListener { showHowToPlay() }
        binding.settingsButton.setOnClickListener { showSettings() }

        refreshContinue()
    }

    override fun onResume() {
        super.onResume()
        refreshContinue()
    }

    /**
     * Hides or relabels Continue from stored progress. It is called from both onCreate and
     * onResume.
     */
    private fun refreshContinue() {
        val unlocked = ProgressStore.unlockedLevel(this)
        val last = ProgressStore.lastLevel(this)
        // After a fresh install or a reset, both values read 1, so Continue stays hidden. With
        // unlocked=3 and last=2, it shows with level 2.
        val showContinue = unlocked > 1 || last > 1
        binding.continueButton.visibility = if (showContinue) View.VISIBLE else View.GONE
        if (showContinue) {
            binding.continueButton.text = getString(R.string.btn_continue_level, last)
        }
    }

    private fun launchLevel(level: Int, difficulty: Difficulty) {
        // The chosen difficulty is saved before launch, so Continue later reuses it even if the
        // game never writes it.
        ProgressStore.setLastDifficulty(this, difficulty)
        startActivity(
            Intent(this, GameActivity::class.java).apply {
                putExtra(GameActivity.EXTRA_LEVEL, level)
                putExtra(Difficulty.EXTRA_NAME, difficulty.name)
            },
        )
    }

    private fun showHowToPlay() {
        AlertDialog.Builder(this)
            .setTitle(R.string.btn_how_to_play)
            .setMessage(R.string.how_to_play_body)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showSettings() {
        val unlocked = ProgressStore.unlockedLevel(this)
        val best = ProgressStore.bestScore(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.btn_settings)
            .setMessage(getString(R.string.settings_body, unlocked, best))
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.btn_reset_progress) { _, _ ->
                getSharedPreferences("astronaut_progress", MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
                // The cleared file has the same name as ProgressStore's PREFS. Every getter then
                // returns its default (level 1, score 0, "NORMAL"), because apply() updates the
                // in-memory values at once, so this refresh hides Continue.
                refreshContinue()
            }
            .show()
    }
}
