package net.bravenia.wordthicket

import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import java.time.Duration

/** Drives MainActivity through its screens as a player does. */
class Player(private val compose: ComposeTestRule) {
    val context: Context = ApplicationProvider.getApplicationContext()

    init {
        // The factory that makes GameModel keeps the first Application it was given in a static,
        // which Robolectric does not reset: each test's GameModel must get that test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** The test board of [side] with the five-word lexicon (a debug build's uiTesting extras). */
    fun launch(side: Int = 3): ActivityScenario<MainActivity> = ActivityScenario.launch<MainActivity>(
        Intent(context, MainActivity::class.java).putExtra("uiTesting", true).putExtra("boardSide", side)
    ).also { compose.waitUntil(30_000) { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() } }

    /** MainActivity as the launcher starts it, with no extras. */
    fun launchFromLauncher(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }

    /** Deals a solo round from Home and starts its clock. */
    fun startRound() {
        click("Play"); waitFor("Start"); click("Start")
    }

    fun shows(text: String) = compose.onNodeWithText(text, substring = true).assertExists()

    fun absent(text: String) = assertEquals(0, compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size)

    /** Drags across the tiles of a 3x3 board, through each tile's centre. */
    fun drag(vararg tiles: Int) = compose.onNodeWithTag("board").performTouchInput {
        fun at(tile: Int) = Offset(width / 3f * (tile % 3 + 0.5f), height / 3f * (tile / 3 + 0.5f))
        down(at(tiles[0]))
        tiles.drop(1).forEach { moveTo(at(it)) }
        up()
    }.also { compose.waitForIdle() }

    /** Traces all five words of the 3x3 test board. */
    fun traceAllFive() {
        drag(0, 1, 2); drag(3, 4, 5); drag(5, 4, 1); drag(6, 7, 8); drag(2, 5, 8)
    }

    /** The haptic feedback last performed on the activity's Compose view. */
    fun lastHaptic(scenario: ActivityScenario<MainActivity>): Int {
        var haptic = 0
        scenario.onActivity {
            val view = (it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
            haptic = shadowOf(view).lastHapticFeedbackPerformed()
        }
        return haptic
    }

    /** The seconds left that the Game screen shows. */
    fun timeLeft(): Int = compose.onNodeWithText("Solo · ", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text.substringAfter("· ").split(":").let { (m, s) -> m.toInt() * 60 + s.toInt() }

    /** Lets real time pass and the model's clock tick. */
    fun pass(millis: Long) {
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        compose.waitForIdle()
    }
}

/** Keeps the app's SoundPool in reach of the tests. */
@Implements(SoundPool::class)
class TonePool : ShadowSoundPool() {
    @Implementation
    override fun load(context: Context, resId: Int, priority: Int): Int {
        last = this
        return super.load(context, resId, priority)
    }

    companion object { var last: TonePool? = null }
}
