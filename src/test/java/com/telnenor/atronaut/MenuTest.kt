/*
 * Checks MainActivity's menu under Robolectric: its texts and buttons, the GameActivity intent
 * each play button starts, and its dialogs. Each test seeds ProgressStore as needed, builds a
 * fresh menu, clicks buttons by id and reads the started intent from Robolectric's shadow. Dialog
 * messages are read through latestMessage. Continue depends on saved progress, so it is checked
 * both hidden and shown.
 */
package com.telnenor.atronaut

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.telnenor.atronaut.game.Difficulty
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun menu() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the message text of the newest AlertDialog, the one the last click opened.
     */
    private fun latestMessage(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun menuOpensWithItsButtonsAndNoContinueWithoutProgress() {
        val menu = menu()
        assertEquals(menu.getString(R.string.app_name), menu.text(R.id.titleText))
        assertEquals(menu.getString(R.string.app_subtitle), menu.text(R.id.subtitleText))
        // Every play, help and settings button must be visible with its own string.
        for ((id, text) in listOf(R.id.playNormalButton to R.string.btn_play_normal,
                R.id.playEasyButton to R.string.btn_play_easy,
                R.id.howToPlayButton to R.string.btn_how_to_play,
                R.id.settingsButton to R.string.btn_settings)) {
            assertEquals(View.VISIBLE, menu.findViewById<View>(id).visibility)
            assertEquals(menu.getString(text), menu.text(id))
        }
        // With nothing saved, Continue is hidden.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.continueButton).visibility)
    }

    @Test
    fun playNormalAndPlayEasyStartLevelOneAndSaveTheDifficulty() {
        val menu = menu()
        // EASY is clicked before NORMAL, so the saved difficulty must follow each click; both
        // start level 1 with the difficulty's name as extra.
        for ((button, difficulty) in listOf(R.id.playEasyButton to Difficulty.EASY,
                R.id.playNormalButton to Difficulty.NORMAL)) {
            menu.click(button)
            val intent = shadowOf(menu).nextStartedActivity
            assertEquals(GameActivity::class.java.name, intent.component!!.className)
            assertEquals(1, intent.getIntExtra(GameActivity.EXTRA_LEVEL, 0))
            assertEquals(difficulty.name, intent.getStringExtra(Difficulty.EXTRA_NAME))
            assertEquals(difficulty, ProgressStore.lastDifficulty(menu))
        }
    }

    @Test
    fun continueShowsAndStartsTheSavedLevelNeverPastTheUnlockedOne() {
        // The saved last level 7 is past the unlocked 4, so Continue shows and starts level 4,
        // with the saved EASY.
        ProgressStore.unlockThrough(app, 4)
        ProgressStore.setLastLevel(app, 7)
        ProgressStore.setLastDifficulty(app, Difficulty.EASY)
        val menu = menu()
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.continueButton).visibility)
        assertEquals(menu.getString(R.string.btn_continue_level, 4), menu.text(R.id.continueButton))
        menu.click(R.id.continueButton)
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(4, intent.getIntExtra(GameActivity.EXTRA_LEVEL, 0))
        assertEquals("EASY", intent.getStringExtra(Difficulty.EXTRA_NAME))
    }

    @Test
    fun howToPlayShowsTheRules() {
        val menu = menu()
        menu.click(R.id.howToPlayButton)
        assertEquals(menu.getString(R.string.how_to_play_body), latestMessage())
    }

    @Test
    fun settingsShowTheProgressAndResetClearsItAndHidesContinue() {
        // Completing level 2 unlocks level 3, which the settings message shows with the best score
        // 1234.
        ProgressStore.onLevelCompleted(app, 2)
        ProgressStore.recordScore(app, 1234)
        val menu = menu()
        menu.click(R.id.settingsButton)
        assertEquals(menu.getString(R.string.settings_body, 3, 1234), latestMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The neutral button clicked above resets progress; idling the main looper runs what the
        // click left pending before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, menu.findViewById<View>(R.id.continueButton).visibility)
        assertEquals(1, ProgressStore.unlockedLevel(menu))
        assertEquals(0, ProgressStore.bestScore(menu))
    }
}
