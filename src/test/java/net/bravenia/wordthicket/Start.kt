/*
 * Launches MainActivity as the launcher does and prints its semantics tree. It waits up to 60
 * seconds for the first clickable node or a "could not load" text.
 */
package net.bravenia.wordthicket

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command (README), not a test: launches MainActivity as the launcher does and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        Player(compose).launchFromLauncher().use {
            compose.waitUntil(60_000) {
                // Waiting for the failure text as well means a word list that fails to load ends
                // the wait, and that screen is printed too.
                compose.onAllNodes(hasClickAction() or hasText("could not load", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            println(compose.onRoot().printToString())
        }
    }
}
