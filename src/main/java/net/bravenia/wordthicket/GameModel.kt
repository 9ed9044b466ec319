/*
 * Holds the state of a word-finding game for a Compose UI and persists it in SharedPreferences. On
 * creation it loads the lexicon off the main thread, restores history and any saved round, and
 * starts a 100 ms clock loop that finishes the round once no time remains. A round moves through
 * prepare, start, select and submit, optional pause and resume, and finish. Each step replaces the
 * Round through copy or its own methods and then calls save, so init can restore the round at the
 * next launch. finish folds the score into lifetime counters, per-setting bests and a capped
 * history list, and works out which plants were newly unlocked.
 */
package net.bravenia.wordthicket

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.bravenia.wordthicket.core.BoardGenerator
import net.bravenia.wordthicket.core.DailyChallenge
import net.bravenia.wordthicket.core.FoundWord
import net.bravenia.wordthicket.core.GeneratedBoard
import net.bravenia.wordthicket.core.Lexicon
import net.bravenia.wordthicket.core.MedalTargets
import net.bravenia.wordthicket.core.Round
import net.bravenia.wordthicket.core.WordRules
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.random.Random

class GameModel(application: Application) : AndroidViewModel(application) {
    /**
     * The preferences file name depends on TestConfiguration, so UI-test runs read and write a
     * store apart from normal play.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences(
        if (TestConfiguration.enabled) "word-thicket-ui-tests" else "word-thicket-v1",
        Context.MODE_PRIVATE
    )
    /**
     * Stays null until init finishes loading, and prepare returns early while it is null.
     */
    private var lexicon: Lexicon? = null
    val usage = UsageReporter(application)

    var screen by mutableStateOf(Screen.Home)
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var round by mutableStateOf<Round?>(null)
        private set
    var solutions by mutableStateOf<Map<String, List<Int>>>(emptyMap())
        private set
    /**
     * Board cell indices of the current selection; submit, pause, home and finish clear it.
     */
    var path by mutableStateOf<List<Int>>(emptyList())
        private set
    /**
     * Path of the last accepted word, used as a highlight; a delayed job in submit empties it 700
     * ms later.
     */
    var acceptedPath by mutableStateOf<List<Int>>(emptyList())
        private set
    /**
     * Incremented once per accepted word and used as a token, so an older delayed clear cannot
     * wipe a newer highlight.
     */
    var acceptance by mutableStateOf(0)
        private set
    var acceptedPoints by mutableStateOf(0)
        private set
    var revealedWord by mutableStateOf("")
    var status by mutableStateOf("Ready when you are")
        private set
    var statusError by mutableStateOf(false)
        private set
    /**
     * Refreshed by the clock loop and by each action, so readers of remaining time stay current.
     */
    var now by mutableStateOf(System.currentTimeMillis())
        private set

    /**
     * Round length in seconds for solo play; 0 is also accepted and makes mode report "Practice".
     */
    var duration by mutableStateOf(prefs.getInt("timer", 90)); private set
    var level by mutableStateOf(prefs.getInt("level", 1)); private set
    var haptics by mutableStateOf(prefs.getBoolean("haptics", true)); private set
    var sounds by mutableStateOf(prefs.getBoolean("sounds", true)); private set
    var shareUsage by mutableStateOf(usage.enabled); private set
    var personalBest by mutableStateOf(false)
        private set
    var newPlants by mutableStateOf<Set<String>>(emptySet())
        private set
    var history by mutableStateOf<List<JSONObject>>(emptyList()); private set

    /**
     * Lifetime counters are read from prefs once here; finish updates them and writes them back
     * together.
     */
    var completed by mutableStateOf(prefs.getInt("completed", 0)); private set
    var totalWords by mutableStateOf(prefs.getInt("totalWords", 0)); private set
    var bronze by mutableStateOf(prefs.getInt("bronze", 0)); private set
    var silver by mutableStateOf(prefs.getInt("silver", 0)); private set
    var gold by mutableStateOf(prefs.getInt("gold", 0)); private set
    var longest by mutableStateOf(prefs.getString("longest", "") ?: ""); private set

    init {
        viewModelScope.launch {
            try {
                val loaded = withContext(Dispatchers.Default) {
                    if (TestConfiguration.enabled) {
                        Lexicon(listOf("cat", "are", "era", "son", "ten"), listOf("cat", "are", "era", "son", "ten"))
                    } else {
                        Lexicon(
                            application.assets.open("words.txt").bufferedReader().use { it.readLines() },
                            application.assets.open("common.txt").bufferedReader().use { it.readLines() }
                        )
                    }
                }
                lexicon = loaded
                // Corrupt or non-object history JSON falls back to an empty list instead of
                // failing the whole load.
                history = runCatching { JSONArray(prefs.getString("history", "[]")).objects() }.getOrDefault(emptyList())
                // Any decode failure, including a require in decodeRound, yields null and the
                // saved round is dropped.
                round = runCatching { prefs.getString("round", null)?.let { decodeRound(JSONObject(it)) } }.getOrNull()
                round?.let { restored ->
                    if (!WordRules.valid(restored.board) || (restored.duration !in WordRules.durations && restored.duration != 0)) {
                        round = null
                    } else {
                        // Solutions are not saved, so they are solved again here; remainingWords
                        // and missed depend on them.
                        solutions = withContext(Dispatchers.Default) { loaded.solve(restored.board) }
                        // An in-progress round reopens on the game screen but is paused, so it
                        // continues only after an explicit resume.
                        if (active) {
                            screen = Screen.Game
                            pause()
                        }
                    }
                }
                usage.opened()
            } catch (_: Exception) {
                error = "The word list could not load. Reopen Word Thicket to retry."
            }
            loading = false
        }
        // Clock tick: keeps the timer display current and ends the round when time runs out.
        viewModelScope.launch {
            while (isActive) {
                // Ticks only while the game screen shows an active, unpaused round, checking about
                // every 100 ms.
                if (screen == Screen.Game && active && round?.pausedAt == null) {
                    now = System.currentTimeMillis()
                    if (round?.remaining(now) == 0) finish()
                }
                delay(100)
            }
        }
    }

    /**
     * A null round makes both comparisons false, so active is false with no round.
     */
    val active: Boolean get() = round?.startedAt != null && round?.finished == false
    val canInteract: Boolean get() = active && round?.pausedAt == null && screen == Screen.Game
    /**
     * Maps each selected index to its board letter; with board "CATARESON" and path [0, 1, 2] this
     * gives "CAT".
     */
    val currentWord: String get() = round?.let { value -> path.map { value.board[it] }.joinToString("") }.orEmpty()
    /**
     * Clamped at zero so the count never goes negative.
     */
    val remainingWords: Int get() = (solutions.size - round?.words.orEmpty().size).coerceAtLeast(0)
    // Common words first, then longer words, then alphabetical.
    val missed: List<String>
        get() = solutions.keys.minus(round?.words.orEmpty().map { it.word }.toSet()).sortedWith(
            compareBy<String>({ it !in lexicon?.commonWords.orEmpty() }, { -it.length }, { it })
        )
    /**
     * Recomputed from the counters on every read; finish compares the sets before and after
     * updating them.
     */
    val plants: Set<String>
        get() = buildSet {
            if (completed >= 1) add("Fern")
            if (bronze >= 1) add("Clover")
            if (totalWords >= 50) add("Daisy")
            if (longest.length >= 6) add("Bluebell")
            if (silver >= 1) add("Fiddlehead")
            if (gold >= 1) add("Sunflower")
            if (completed >= 25) add("Oak")
        }

    /**
     * Returns to an active round rather than replacing it, and the loading flag stops a second
     * prepare from starting while one is generating.
     */
    fun prepare(daily: Boolean = false) {
        val dictionary = lexicon ?: return
        if (active) {
            screen = Screen.Game
            return
        }
        if (loading) return
        loading = true
        viewModelScope.launch {
            val day = if (daily) DailyChallenge.day() else null
            val generated = withContext(Dispatchers.Default) {
                // Test mode uses fixed 9-, 16- or 25-letter boards by side, scoring every solution
                // as the familiar score; daily boards still come from DailyChallenge.
                if (TestConfiguration.enabled && day == null) {
                    val testBoard = when (TestConfiguration.side) {
                        3 -> "CATARESON"
                        4 -> "CATSARENDILOPGTO"
                        else -> "CATSEARENDILOPGTOHUMBRINK"
                    }
                    val boardSolutions = dictionary.solve(testBoard)
                    GeneratedBoard(testBoard, boardSolutions, boardSolutions.keys.sumOf(WordRules::points))
                } else if (day != null) DailyChallenge.generate(day, dictionary)
                else BoardGenerator.solo(Random.nextLong().toULong(), dictionary)
            }
            // Daily rounds are always 90 seconds, whatever the timer setting.
            val seconds = if (daily) 90 else duration
            // Throws if the generated letters do not form a board WordRules.side accepts.
            val side = WordRules.side(generated.letters)!!
            // The total points of all solutions go to MedalTargets.make only for boards under side
            // 5; 5x5 boards pass null.
            round = Round(
                id = UUID.randomUUID().toString(), board = generated.letters, duration = seconds, level = level,
                targets = MedalTargets.make(level, seconds, generated.familiarScore, generated.solutions.takeIf { side < 5 }?.keys?.sumOf(WordRules::points)),
                daily = day
            )
            // Transient display state from any earlier round is reset before the new round is
            // shown.
            solutions = generated.solutions
            path = emptyList()
            acceptedPath = emptyList()
            revealedWord = ""
            personalBest = false
            newPlants = emptySet()
            status = "Ready when you are"
            statusError = false
            now = System.currentTimeMillis()
            loading = false
            screen = Screen.Game
            save()
        }
    }

    /**
     * Only the first call on an unstarted, unfinished round takes effect; later calls do nothing.
     */
    fun start() {
        val current = round ?: return
        if (current.startedAt == null && !current.finished) {
            now = System.currentTimeMillis()
            round = current.copy(startedAt = now)
            status = "Find your first word"
            usage.record("round_started", round)
            save()
        }
    }

    /**
     * Time is checked again here because the clock loop may be up to 100 ms behind.
     */
    fun select(index: Int) {
        if (!canInteract) return
        val current = round ?: return
        if (current.remaining(System.currentTimeMillis()) == 0) {
            finish()
            return
        }
        // The new path is computed by WordRules.select from the tapped index, the current path and
        // the board side.
        path = WordRules.select(index, path, current.side)
        statusError = false
    }

    fun clearSelection() {
        path = emptyList()
    }

    /**
     * The selection is cleared before the interaction check, so a submit while paused or finished
     * still drops it.
     */
    fun submit() {
        val current = round ?: return
        val selected = path
        path = emptyList()
        if (!canInteract) return
        now = System.currentTimeMillis()
        if (current.remaining(now) == 0) {
            finish()
            return
        }
        if (selected.isEmpty()) return
        val word = WordRules.word(current.board, selected)
        when {
            // Length is checked first, so a two-letter non-word reports the length rule, not the
            // word list.
            selected.size < 3 -> {
                status = "Use at least 3 letters"
                statusError = true
            }
            word == null || word !in lexicon?.words.orEmpty() -> {
                status = "Not in the word list"
                statusError = true
            }
            // A repeat is reported without error styling and adds nothing.
            current.words.any { it.word == word } -> {
                status = "${word.uppercase()} · already found"
                statusError = false
            }
            else -> {
                // The word is stamped with the round's elapsed time at this moment.
                val found = FoundWord(word, selected, current.elapsed(now))
                round = current.copy(words = current.words + found)
                status = "${word.uppercase()} +${found.points}"
                statusError = false
                acceptedPath = selected
                acceptedPoints = found.points
                acceptance += 1
                val event = acceptance
                // Clear the highlight later unless another word was accepted in the meantime.
                viewModelScope.launch {
                    delay(700)
                    if (event == acceptance) acceptedPath = emptyList()
                }
                save()
                // The empty check stops a round with no known solutions from ending after its
                // first word, since remainingWords would already be 0.
                if (solutions.isNotEmpty() && remainingWords == 0) finish()
            }
        }
    }

    /**
     * If time has already run out, the round is finished instead of paused.
     */
    fun pause() {
        if (!active) return
        now = System.currentTimeMillis()
        if (round?.remaining(now) == 0) {
            finish()
            return
        }
        round = round?.pause(now)
        path = emptyList()
        save()
    }

    /**
     * With no round, round stays null and save writes nothing.
     */
    fun resume() {
        now = System.currentTimeMillis()
        round = round?.resume(now)
        save()
    }

    fun home() {
        pause()
        path = emptyList()
        screen = Screen.Home
    }

    /**
     * Returns early for finished or never-started rounds, so repeated calls from the clock, select
     * or submit count a round only once.
     */
    fun finish() {
        val current = round ?: return
        if (current.finished || current.startedAt == null) return
        // Captured before any counter changes so newPlants can be computed at the end.
        val previousPlants = plants
        now = System.currentTimeMillis()
        round = current.copy(finished = true)
        path = emptyList()
        personalBest = false
        // Practice rounds still get a history entry but leave bests, level and counters alone.
        if (!current.practice) {
            val previousBest = best(current.duration, current.side)
            personalBest = current.score > previousBest
            // Bests are kept per duration and side, e.g. key "best-90-4"; maxOf keeps the stored
            // value from ever dropping.
            prefs.edit().putInt(bestKey(current.duration, current.side), maxOf(previousBest, current.score)).apply()
            // Reaching bronze raises the level to one above this round's level; maxOf never lowers
            // it.
            if (current.score >= current.targets.bronze) level = maxOf(level, current.level + 1)
            completed += 1
            totalWords += current.words.size
            val medal = current.targets.medal(current.score)
            // Medal counts are cumulative: a gold also adds to silver and bronze, a silver also to
            // bronze.
            if (medal != null) bronze += 1
            if (medal == "Silver" || medal == "Gold") silver += 1
            if (medal == "Gold") gold += 1
            val longestWord = current.words.maxByOrNull { it.word.length }?.word
            if (longestWord != null && longestWord.length > longest.length) longest = longestWord
        }
        val entry = JSONObject()
            .put("id", current.id).put("date", now).put("mode", mode(current)).put("side", current.side)
            .put("duration", current.duration).put("score", current.score).put("words", current.words.size)
            .put("best", personalBest)
        // Newest entry first, any earlier entry with the same id removed, and at most 200 kept.
        history = (listOf(entry) + history.filterNot { it.optString("id") == current.id }).take(200)
        prefs.edit()
            .putInt("level", level).putInt("completed", completed).putInt("totalWords", totalWords)
            .putInt("bronze", bronze).putInt("silver", silver).putInt("gold", gold)
            .putString("longest", longest).putString("history", JSONArray(history).toString()).apply()
        usage.record("round_completed", round)
        save()
        screen = Screen.Results
        // Set difference gives only the plants unlocked by this round's counter changes.
        newPlants = plants - previousPlants
    }

    /**
     * Returns 0 when no best has been stored for that duration and side.
     */
    fun best(seconds: Int, side: Int): Int = prefs.getInt(bestKey(seconds, side), 0)
    private fun bestKey(seconds: Int, side: Int) = "best-$seconds-$side"

    /**
     * Values other than an allowed duration or 0 are ignored without changing the setting.
     */
    fun setTimer(seconds: Int) {
        if (seconds in WordRules.durations || seconds == 0) {
            duration = seconds
            prefs.edit().putInt("timer", seconds).apply()
        }
    }

    fun updateHaptics(value: Boolean) {
        haptics = value
        prefs.edit().putBoolean("haptics", value).apply()
    }

    fun updateSounds(value: Boolean) {
        sounds = value
        prefs.edit().putBoolean("sounds", value).apply()
    }

    /**
     * No prefs key is written here; the value is only handed to usage.enabled.
     */
    fun setUsage(value: Boolean) {
        shareUsage = value
        usage.enabled = value
    }

    /**
     * Daily is checked first, so a daily round is labelled daily whatever its duration.
     */
    fun mode(r: Round) = when {
        r.daily != null -> "Daily practice"
        r.duration == 0 -> "Practice"
        else -> "Solo"
    }

    /**
     * With no round nothing is written; an earlier saved round is not removed here.
     */
    private fun save() {
        round?.let { prefs.edit().putString("round", encodeRound(it).toString()).apply() }
    }
}

/**
 * Throws if any element is not a JSON object; init catches this through runCatching.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    List(length()) { index -> getJSONObject(index) }

/**
 * With org.json, putting a null value removes the key, so null daily, startedAt and pausedAt are
 * left out; decodeRound's isNull treats a missing key as null.
 */
internal fun encodeRound(r: Round): JSONObject = JSONObject()
    .put("id", r.id)
    .put("board", r.board)
    .put("duration", r.duration)
    .put("level", r.level)
    .put("bronze", r.targets.bronze)
    .put("silver", r.targets.silver)
    .put("gold", r.targets.gold)
    .put("daily", r.daily)
    .put("startedAt", r.startedAt)
    .put("pausedAt", r.pausedAt)
    .put("finished", r.finished)
    .put("words", JSONArray(r.words.map { word ->
        JSONObject()
            .put("word", word.word)
            .put("path", JSONArray(word.path))
            .put("elapsed", word.elapsedMs)
    }))

/**
 * Each require throws IllegalArgumentException on failure, which init turns into a dropped round.
 */
internal fun decodeRound(j: JSONObject): Round {
    val board = j.getString("board")
    require(WordRules.valid(board))
    val words = j.getJSONArray("words").objects().map { word ->
        val path = word.getJSONArray("path")
            .let { value -> List(value.length()) { index -> value.getInt(index) } }
        val text = word.getString("word")
        // Each stored path must spell its stored word on this board, so mismatched saved data is
        // rejected.
        require(WordRules.word(board, path) == text)
        FoundWord(text, path, word.getLong("elapsed"))
    }
    // Rejects a round that lists the same word twice.
    require(words.map { it.word }.distinct().size == words.size)
    return Round(
        id = j.getString("id"),
        board = board,
        duration = j.getInt("duration"),
        level = j.getInt("level"),
        targets = MedalTargets(j.getInt("bronze"), j.getInt("silver"), j.getInt("gold")),
        daily = if (j.isNull("daily")) null else j.getString("daily"),
        startedAt = if (j.isNull("startedAt")) null else j.getLong("startedAt"),
        pausedAt = if (j.isNull("pausedAt")) null else j.getLong("pausedAt"),
        finished = j.getBoolean("finished"),
        words = words,
    )
}
