/*
 * Robolectric UI tests of the Game screen, driven through Player on the 3x3 test board. They cover
 * tracing words, the status for rejected words, the tone and tick for accepted ones, and the clock
 * across pause and resume. They also check that a round survives the activity stopping and
 * relaunching, and that a saved round whose time has run out opens on Results. The TonePool shadow
 * keeps the app's SoundPool so the tone can be checked.
 */
package net.bravenia.wordthicket

import android.view.HapticFeedbackConstants
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import net.bravenia.wordthicket.core.FoundWord
import net.bravenia.wordthicket.core.MedalTargets
import net.bravenia.wordthicket.core.Round
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TonePool::class])
class GameScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val player = Player(compose)

    @Test
    fun traceWordsPauseAndComeBack(): Unit = with(player) {
        launch().use { scenario ->
            startRound()
            shows("Solo · 1:30")
            drag(0, 1, 2)
            shows("CAT +3"); shows("Score 3 "); shows("Found: CAT")
            assertTrue(TonePool.last!!.wasResourcePlayed(R.raw.tone))
            assertEquals(HapticFeedbackConstants.CLOCK_TICK, lastHaptic(scenario))
            // Each rejection leaves its own status line: too short, not a word, and a word already
            // found.
            drag(0, 1); shows("Use at least 3 letters")
            drag(0, 1, 4); shows("Not in the word list")
            drag(0, 1, 2); shows("CAT · already found")

            val running = timeLeft()
            // pass sleeps in real time, so the time shown must drop once more than a second has
            // gone by.
            pass(1100); assertTrue(timeLeft() < running)
            click("Pause")
            val paused = timeLeft()
            pass(3100); assertEquals(paused, timeLeft())
            click("Resume"); pass(1100)
            // After 1.1 s of running, a drop of 1 to 3 seconds leaves room for rounding.
            assertTrue("goes on from where it stood", paused - timeLeft() in 1..3)

            // The round was running. After the activity is stopped and resumed, the Resume button
            // shows that it is now paused.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            shows("Resume")
        }
        // A fresh launch brings back the same paused round with its word and score.
        launch().use {
            shows("Resume"); shows("Found: CAT"); shows("Score 3 ")
        }
    }

    @Test
    fun aRoundWhoseTimeRanOutWhileAwayOpensOnResults(): Unit = with(player) {
        // The round started 100 s ago with a 90-second timer, so its time is already over.
        val started = System.currentTimeMillis() - 100_000
        val saved = Round("r", "CATARESON", 90, 1, MedalTargets(13, 14, 15), startedAt = started, words = listOf(FoundWord("cat", listOf(0, 1, 2), 5)))
        context.getSharedPreferences("word-thicket-ui-tests", 0).edit().putString("round", encodeRound(saved).toString()).commit()
        // 3 points are below the bronze target of 13, so Results shows no medal.
        launch().use { shows("Score 3"); shows("No medal"); shows("Play again") }
    }
}
