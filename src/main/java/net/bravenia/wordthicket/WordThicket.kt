/*
 * Draws every screen of the word game from a GameModel in Compose. Each recomposition picks one
 * screen from game.error, game.loading, game.screen and whether a round exists. Screens read model
 * fields and turn button presses into model calls or into a new value for game.screen. The board
 * lays out round.board as a square grid and passes touch input to letterBoardPointerInput. A
 * SoundPool lives as long as WordThicket stays composed, and each new game.acceptance value after
 * the first composition plays a haptic tick and a tone, if the haptics and sounds settings allow
 * them.
 */
package net.bravenia.wordthicket

import android.media.SoundPool
import android.text.format.DateFormat
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.bravenia.wordthicket.core.DailyChallenge
import net.bravenia.wordthicket.core.Round
import net.bravenia.wordthicket.core.WordRules

val Green = Color(0xFF2E7D32)
val Paper = Color(0xFFFBF8EF)
val Ink = Color(0xFF1F2A1F)
private val Tile = Color(0xFFE6DFC8)
private val Amber = Color(0xFFF9A825)

/**
 * Splits seconds into minutes and zero-padded seconds: 90 gives 1:30 and 605 gives 10:05. A null,
 * which untimed rounds use, prints "Untimed".
 */
private fun clock(seconds: Int?) = seconds?.let { "%d:%02d".format(it / 60, it % 60) } ?: "Untimed"

@Composable
fun WordThicket(game: GameModel) {
    val context = LocalContext.current
    val view = LocalView.current
    // Holds the pool together with the sample id that load returned. It stays null until the
    // effect below has run, and while it is null an accepted word plays no tone.
    var tone by remember { mutableStateOf<Pair<SoundPool, Int>?>(null) }
    // Keyed on Unit, so the pool is built once when WordThicket enters composition, and
    // SoundPoolDisposer, given that same pool, is the effect's disposal result.
    DisposableEffect(Unit) {
        // Lets at most two tones sound at the same time.
        val pool = SoundPool.Builder().setMaxStreams(2).build()
        tone = pool to pool.load(context, R.raw.tone, 1)
        SoundPoolDisposer(pool)
    }
    // Only words accepted after the app came up make a tick and a tone.
    val heard = remember { game.acceptance }
    // The effect also runs once on first composition with the starting value. Comparing against
    // heard, which was captured at that same moment, makes that first run do nothing.
    LaunchedEffect(game.acceptance) {
        if (game.acceptance == heard) return@LaunchedEffect
        if (game.haptics) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        // Plays at full volume on both channels, with priority 1, no loop and normal rate.
        if (game.sounds) tone?.let { (pool, id) -> pool.play(id, 1f, 1f, 1, 0, 1f) }
    }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val error = game.error
            val round = game.round
            // Branch order matters. An error hides everything else. The loading text shows only
            // while no round exists. Home through Help come before the null check, so they draw
            // without a round. Game, Results and Explore are reached only with a non-null round,
            // which Kotlin smart-casts for them. A screen value outside these draws nothing.
            when {
                error != null -> Text(error, color = MaterialTheme.colorScheme.error)
                game.loading && round == null -> Text("Loading the word list…")
                game.screen == Screen.Home -> Home(game)
                game.screen == Screen.Daily -> Daily(game)
                game.screen == Screen.Progress -> Progress(game)
                game.screen == Screen.Woodland -> Woodland(game)
                game.screen == Screen.Settings -> Settings(game)
                game.screen == Screen.Help -> Help(game)
                round == null -> Back(game)
                game.screen == Screen.Game -> Play(game, round)
                game.screen == Screen.Results -> Results(game, round)
                game.screen == Screen.Explore -> Explore(game, round)
            }
        }
    }
}

@Composable
private fun Back(game: GameModel) {
    // Only changes the screen and does not call game.home(), unlike the Home button on the Game
    // screen.
    Button(onClick = { game.screen = Screen.Home }) { Text("Home") }
}

@Composable
private fun Home(game: GameModel) {
    Text("Word Thicket", style = MaterialTheme.typography.headlineMedium)
    Image(painterResource(R.drawable.icon_art), contentDescription = null, modifier = Modifier.size(96.dp))
    Text("Level ${game.level}")
    Button(onClick = { game.prepare() }) { Text("Play") }
    Button(onClick = { game.screen = Screen.Daily }) { Text("Daily") }
    Button(onClick = { game.screen = Screen.Progress }) { Text("Progress") }
    Button(onClick = { game.screen = Screen.Woodland }) { Text("Woodland") }
    Button(onClick = { game.screen = Screen.Settings }) { Text("Settings") }
    Button(onClick = { game.screen = Screen.Help }) { Text("Help") }
}

/** Tiles on [path] are highlighted, and tiles of the word just accepted flash. */
@Composable
private fun Board(game: GameModel, round: Round, revealing: Boolean, path: List<Int>) {
    // aspectRatio keeps the board square, so the side rows of equal weight make square tiles. The
    // pointerInput keys restart the gesture handler whenever the round, game.canInteract or
    // revealing changes, so the handler never keeps an old round or an old interaction state.
    Column(
        Modifier.fillMaxWidth().aspectRatio(1f).testTag("board")
            .pointerInput(round, game.canInteract, revealing, block = letterBoardPointerInput(game, revealing, round)),
    ) {
        for (row in 0 until round.side) Row(Modifier.weight(1f)) {
            for (column in 0 until round.side) {
                // Tiles are stored row by row: on a side-3 board, row 1 column 2 is index 5.
                val index = row * round.side + column
                // Turned off while revealing, so that on Explore only the chosen solution path is
                // coloured.
                val accepted = !revealing && index in game.acceptedPath
                Box(
                    Modifier.weight(1f).fillMaxHeight().padding(3.dp)
                        .background(if (accepted) Amber else if (index in path) Green else Tile, RoundedCornerShape(6.dp))
                        .testTag("tile$index").semantics { selected = accepted || index in path },
                    contentAlignment = Alignment.Center,
                ) {
                    // The letter is light only on green path tiles and dark on amber and plain
                    // ones.
                    Text(round.board[index].toString(), fontSize = 28.sp, color = if (index in path && !accepted) Paper else Ink)
                }
            }
        }
    }
}

@Composable
private fun Play(game: GameModel, round: Round) {
    val targets = round.targets
    // round.remaining gives the full duration before Start, stays fixed while paused, and returns
    // null for a duration of 0, which clock prints as Untimed.
    Text("${game.mode(round)} · ${clock(round.remaining(game.now))}")
    Text("Score ${round.score} · Bronze ${targets.bronze} · Silver ${targets.silver} · Gold ${targets.gold}")
    Text("Words left ${game.remainingWords}")
    Board(game, round, revealing = false, path = game.path)
    // While a word is being traced, it replaces the status line. An error status is shown in the
    // theme's error colour.
    when {
        game.currentWord.isNotEmpty() -> Text(game.currentWord.uppercase())
        game.statusError -> Text(game.status, color = MaterialTheme.colorScheme.error)
        else -> Text(game.status)
    }
    // The points of the accepted word show only while acceptedPath still holds the flashing tiles.
    if (game.acceptedPath.isNotEmpty()) Text("+${game.acceptedPoints}", color = Green)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no startedAt the clock has not begun. With a startedAt but no pausedAt it is
        // running. Otherwise it is paused.
        when {
            round.startedAt == null -> Button(onClick = { game.start() }) { Text("Start") }
            round.pausedAt == null -> Button(onClick = { game.pause() }) { Text("Pause") }
            else -> Button(onClick = { game.resume() }) { Text("Resume") }
        }
        Button(onClick = { game.finish() }) { Text("End") }
        Button(onClick = { game.home() }) { Text("Home") }
    }
    Text("Found: " + round.words.joinToString { it.word.uppercase() })
}

@Composable
private fun Results(game: GameModel, round: Round) {
    Text(game.mode(round), style = MaterialTheme.typography.headlineMedium)
    Text("Score ${round.score}")
    // medal returns null below the bronze target, which prints "No medal".
    Text(round.targets.medal(round.score)?.let { "$it medal" } ?: "No medal")
    if (game.personalBest) Text("New personal best")
    round.words.sortedWith(PointsDescending()).forEach { Text("${it.word.uppercase()}  ${it.points}") }
    if (game.newPlants.isNotEmpty()) Text("New in your woodland: " + game.newPlants.joinToString())
    Button(onClick = { game.screen = Screen.Explore }) { Text("Explore") }
    // Play again keeps the mode: a round that had a daily value deals the daily board again.
    Button(onClick = { game.prepare(daily = round.daily != null) }) { Text("Play again") }
    Back(game)
}

@Composable
private fun Explore(game: GameModel, round: Round) {
    // Highlights the path of the missed word last tapped. orEmpty leaves the board plain until a
    // word is picked, or if the word has no stored path.
    Board(game, round, revealing = true, path = game.solutions[game.revealedWord].orEmpty())
    Text("Missed words")
    game.missed.forEach { word ->
        Text(word.uppercase(), Modifier.fillMaxWidth().clickable { game.revealedWord = word }.padding(4.dp))
    }
    Button(onClick = { game.screen = Screen.Results }) { Text("Results") }
}

@Composable
private fun Daily(game: GameModel) {
    Text("Daily board for ${DailyChallenge.day()}", style = MaterialTheme.typography.headlineMedium)
    Text("One 5x5 board, the same for everyone today, with 90 seconds on the clock.")
    Text("Daily rounds are practice: no bests, level or medal counts.")
    Button(onClick = { game.prepare(daily = true) }) { Text("Play today's board") }
    Back(game)
}

@Composable
private fun Progress(game: GameModel) {
    Text("Level ${game.level}", style = MaterialTheme.typography.headlineMedium)
    Text("Rounds completed ${game.completed}")
    Text("Total words ${game.totalWords}")
    Text("Bronze ${game.bronze} · Silver ${game.silver} · Gold ${game.gold}")
    Text("Longest word ${game.longest.uppercase().ifEmpty { "none yet" }}")
    // Settings adds 0 to WordRules.durations for Practice, which suggests durations itself has no
    // 0. Only pairs with a best above zero are listed.
    for (seconds in WordRules.durations) for (side in WordRules.sides) {
        val best = game.best(seconds, side)
        if (best > 0) Text("Best ${clock(seconds)} on ${side}x$side: $best")
    }
    Text("History")
    // Each entry is a JSONObject read with opt getters, so a missing key gives 0, an empty string
    // or false instead of throwing. date is passed to DateFormat.format as epoch milliseconds. A
    // duration of 0 becomes null and prints Untimed. side is printed twice because boards are
    // square.
    game.history.forEach {
        Text(
            "${DateFormat.format("yyyy-MM-dd HH:mm", it.optLong("date"))} · ${it.optString("mode")} · " +
                "${it.optInt("side")}x${it.optInt("side")} · ${clock(it.optInt("duration").takeIf { s -> s > 0 })} · " +
                "${it.optInt("score")} points · ${it.optInt("words")} words" + if (it.optBoolean("best")) " · best" else ""
        )
    }
    Back(game)
}

@Composable
private fun Woodland(game: GameModel) {
    Image(painterResource(R.drawable.woodland), contentDescription = null, modifier = Modifier.fillMaxWidth().height(120.dp))
    val grown = game.plants
    // The second text is only shown. Whether a plant counts as grown comes from game.plants alone.
    listOf(
        "Fern" to "complete a round", "Clover" to "win a bronze medal", "Daisy" to "find 50 words in all",
        "Bluebell" to "find a word of 6 letters", "Fiddlehead" to "win a silver medal",
        "Sunflower" to "win a gold medal", "Oak" to "complete 25 rounds",
    ).forEach { (plant, how) -> Text("$plant: " + if (plant in grown) "grown" else "not yet, $how") }
    Back(game)
}

@Composable
private fun Settings(game: GameModel) {
    Text("Timer", style = MaterialTheme.typography.headlineMedium)
    (WordRules.durations + 0).forEach { seconds ->
        Row(
            Modifier.selectable(game.duration == seconds) { game.setTimer(seconds) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onClick leaves the click to the whole row through selectable.
            RadioButton(selected = game.duration == seconds, onClick = null)
            Text(if (seconds == 0) "Practice (untimed)" else "$seconds s")
        }
    }
    // The third item of each triple is passed to Switch as onCheckedChange, so HapticsSwitch,
    // SoundsSwitch and UsageSwitch must be (Boolean) -> Unit.
    listOf(
        Triple("Haptics", game.haptics, HapticsSwitch(game)),
        Triple("Sounds", game.sounds, SoundsSwitch(game)),
        Triple("Share usage", game.shareUsage, UsageSwitch(game)),
    ).forEach { (label, checked, change) ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The content description lets tests find and toggle each switch by its label.
            Switch(checked, change, Modifier.semantics { contentDescription = label })
            Text(label)
        }
    }
    Back(game)
}

@Composable
private fun Help(game: GameModel) {
    Text("How to play", style = MaterialTheme.typography.headlineMedium)
    Text("Drag through touching tiles, sideways, up, down or diagonally, to spell a word of 3 or more letters. Each tile counts once per word.")
    // These numbers must stay in step with WordRules.points, whose values CoreRulesTest pins as 3,
    // 5, 9 and 15 for 3 to 6 letters.
    Text("Longer words score more: 3 letters 3 points, 4 letters 5, 5 letters 9, 6 letters 15, and more beyond.")
    Text("Reach the bronze, silver and gold targets before the timer runs out. Bronze opens the next level.")
    Text("Choose 60, 90, 120 or 180 seconds in Settings, or Practice for an untimed round that ends with End.")
    Text("The daily board is the same 5x5 board for everyone that day, with 90 seconds. Daily and Practice rounds count no bests, level or medals.")
    Back(game)
}
