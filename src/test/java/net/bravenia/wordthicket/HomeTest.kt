/*
 * Launches the app as the launcher does, with no test extras, and waits for Home to show "Level 1"
 * with its title and six buttons. It then checks that Play deals a board.
 */
package net.bravenia.wordthicket

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val player = Player(compose)

    @Test
    fun launcherOpensHomeOnceTheWordListsLoad() {
        player.launchFromLauncher().use {
            player.waitFor("Level 1")
            compose.onNodeWithText("Word Thicket").assertExists()
            listOf("Play", "Daily", "Progress", "Woodland", "Settings", "Help").forEach { compose.onNodeWithText(it).assertExists() }
            // The "Loading the word list…" text must be gone.
            player.absent("word list")
            // The full lists are in: Play deals a board from them.
            player.click("Play")
            player.waitFor("Start")
        }
    }
}
