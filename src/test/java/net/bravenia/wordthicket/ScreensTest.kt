/*
 * Robolectric tests of the Settings, Progress, Woodland, Daily and Help screens, mostly on the 3x3
 * test board. Settings chosen in one launch are checked in a later launch within the same test.
 * goldRound plays all five words for 15 points, which reaches gold, and returns Home, and board
 * reads the 25 letters of the 5x5 daily board from the tile tags.
 */
package net.bravenia.wordthicket

import android.view.HapticFeedbackConstants
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import net.bravenia.wordthicket.core.DailyChallenge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TonePool::class])
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val player = Player(compose)

    private fun goldRound() = with(player) {
        startRound()
        traceAllFive()
        waitFor("Gold medal"); click("Home")
    }

    private fun board() = (0 until 25).joinToString("") {
        // Each tile's letter is the Text child of the node with that tile tag.
        compose.onNodeWithTag("tile$it").fetchSemanticsNode().children.first().config[SemanticsProperties.Text].first().text
    }

    @Test
    fun timerChoicePersistsAndPracticeIsUntimed(): Unit = with(player) {
        // The 60-second choice made in this launch must still be set in the next one.
        launch().use { click("Settings"); click("60 s"); click("Home") }
        launch().use {
            click("Play"); waitFor("Start"); shows("Solo · 1:00")
            click("Home"); click("Settings"); click("Practice (untimed)"); click("Home")
            click("Play"); waitFor("Practice · Untimed"); click("Start")
            drag(0, 1, 2); click("End"); shows("Score 3")
            click("Home"); click("Progress")
            // The untimed round shows up in the history as Untimed, and absent("best") checks that
            // it records no best.
            shows("Practice · 3x3 · Untimed · 3 points · 1 words")
            absent("best")
        }
    }

    @Test
    fun switchesPersistAndSilenceAcceptedWords(): Unit = with(player) {
        launch().use {
            click("Settings")
            // One click on each switch turns it off, which the next launch checks with
            // assertIsOff.
            listOf("Haptics", "Sounds", "Share usage").forEach { compose.onNodeWithContentDescription(it).performClick() }
        }
        launch().use { scenario ->
            click("Settings")
            listOf("Haptics", "Sounds", "Share usage").forEach { compose.onNodeWithContentDescription(it).assertIsOff() }
            click("Home"); startRound()
            drag(0, 1, 2); shows("CAT +3")
            // With sounds and haptics off, accepting CAT plays no tone and leaves no CLOCK_TICK.
            assertFalse(TonePool.last!!.wasResourcePlayed(R.raw.tone))
            assertNotEquals(HapticFeedbackConstants.CLOCK_TICK, lastHaptic(scenario))
        }
    }

    @Test
    fun dailyBoardIsTheSameAllDay(): Unit = with(player) {
        launch().use {
            click("Daily"); shows(DailyChallenge.day()); shows("5x5")
            // The daily round is 5x5, has 90 seconds and is labelled Daily practice.
            click("Play today's board"); waitFor("Daily practice · 1:30")
            val first = board()
            click("Start"); click("End"); shows("Daily practice")
            click("Home"); click("Daily"); click("Play today's board"); waitFor("Start")
            // Dealing today's board a second time gives the same letters.
            assertEquals(first, board())
            click("Home"); click("Progress"); shows("Daily practice · 5x5 · 1:30")
        }
    }

    @Test
    fun progressCountsRoundsMedalsAndBests(): Unit = with(player) {
        launch().use {
            goldRound(); click("Progress")
            listOf(
                "Level 2", "Rounds completed 1", "Total words 5", "Bronze 1 · Silver 1 · Gold 1", "Longest word CAT",
                "Best 1:30 on 3x3: 15", "Solo · 3x3 · 1:30 · 15 points · 5 words · best",
            ).forEach(::shows)
            click("Home")
        }
    }

    @Test
    fun woodlandGrowsWithProgress(): Unit = with(player) {
        launch().use {
            click("Woodland"); shows("Fern: not yet"); click("Home")
            goldRound(); click("Woodland")
            // Fern, Clover, Fiddlehead and Sunflower grow from one gold round. Daisy, Bluebell and
            // Oak need 50 words, a 6-letter word and 25 rounds.
            listOf("Fern: grown", "Clover: grown", "Fiddlehead: grown", "Sunflower: grown", "Daisy: not yet", "Bluebell: not yet", "Oak: not yet")
                .forEach(::shows)
            click("Home")
        }
    }

    @Test
    fun helpTellsHowToPlay(): Unit = with(player) {
        launch().use { click("Help"); shows("Drag through touching tiles"); click("Home"); shows("Level 1") }
    }
}
