/*
 * Plays the 3x3 test board to the end. Finding all five words ends the round with gold, a personal
 * best and four new plants. A replay ended early with End has no medal or new plants, and on
 * Explore it lists the four missed words and highlights the path of a tapped one.
 */
package net.bravenia.wordthicket

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val player = Player(compose)

    @Test
    fun everyWordEndsTheRoundThenEndAndExplore(): Unit = with(player) {
        launch().use {
            startRound()
            traceAllFive()
            shows("Score 15"); shows("Gold medal"); shows("New personal best")
            shows("New in your woodland: Fern, Clover, Fiddlehead, Sunflower")

            // Play again deals a fresh round that starts from score 0.
            click("Play again"); waitFor("Start"); shows("Score 0 "); click("Start")
            drag(0, 1, 2); click("End")
            shows("Score 3"); shows("No medal"); absent("New personal best"); absent("woodland")
            click("Explore")
            listOf("ARE", "ERA", "SON", "TEN").forEach(::shows)
            absent("CAT")
            click("SON")
            (6..8).forEach { compose.onNodeWithTag("tile$it").assertIsSelected() }
            compose.onNodeWithTag("tile0").assertIsNotSelected()
        }
    }
}
