/*
 * Reads the test flags from the launch intent into TestConfiguration before obtaining the
 * GameModel, then shows the themed WordThicket UI. Lifecycle callbacks report opens to game.usage
 * on start and pause the game on stop.
 */
package net.bravenia.wordthicket

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.lifecycle.ViewModelProvider
import net.bravenia.wordthicket.core.WordRules

class MainActivity : ComponentActivity() {
    private lateinit var game: GameModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Test mode needs both a debug build and the uiTesting extra.
        TestConfiguration.enabled =
            BuildConfig.DEBUG && intent.getBooleanExtra("uiTesting", false)
        val side = intent.getIntExtra("boardSide", 3)
        // Unsupported sides fall back to 3, so boardSide 7 gives 3 unless WordRules.sides contains
        // 7.
        TestConfiguration.side = if (side in WordRules.sides) side else 3
        game = ViewModelProvider(this)[GameModel::class.java]
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Green,
                    background = Paper,
                    surface = Paper,
                    onSurface = Ink,
                ),
            ) {
                WordThicket(game)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // These guards keep the callbacks from touching game before onCreate has assigned it.
        if (::game.isInitialized) {
            game.usage.opened()
        }
    }

    override fun onStop() {
        if (::game.isInitialized) {
            game.pause()
        }
        super.onStop()
    }
}
