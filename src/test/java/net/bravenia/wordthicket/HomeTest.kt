package net.bravenia.wordthicket

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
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
        val intent = player.context.packageManager.getLaunchIntentForPackage(player.context.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).use {
            player.waitFor("Level 1")
            compose.onNodeWithText("Word Thicket").assertExists()
            listOf("Play", "Daily", "Progress", "Woodland", "Settings", "Help").forEach { compose.onNodeWithText(it).assertExists() }
            assertEquals(0, compose.onAllNodesWithText("word list", substring = true).fetchSemanticsNodes().size)
            // The full lists are in: Play deals a board from them.
            player.click("Play")
            player.waitFor("Start")
        }
    }
}
