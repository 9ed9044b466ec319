package net.bravenia.wordthicket

import net.bravenia.wordthicket.core.FoundWord
import net.bravenia.wordthicket.core.MedalTargets
import net.bravenia.wordthicket.core.Round
import net.bravenia.wordthicket.core.WordRules
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.objects(): List<JSONObject> =
    List(length()) { index -> getJSONObject(index) }

/**
 * A null value removes its key, and decodeRound's isNull checks treat a missing key as null, so
 * daily, startedAt and pausedAt survive a round trip.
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
 * Throws on an invalid board, a word that differs from its path, or a repeated word, so a corrupt
 * save never yields a Round.
 */
internal fun decodeRound(j: JSONObject): Round {
    val board = j.getString("board")
    require(WordRules.valid(board))
    val words = j.getJSONArray("words").objects().map { word ->
        var path = word.getJSONArray("path")
            .let { value -> List(value.length()) { index -> value.getInt(index) } }
        var text = word.getString("word")
        // The stored text must equal what WordRules.word gives for this board and path.
        require(WordRules.word(board, path) == text)
        FoundWord(text, path, word.getLong("elapsed"))
    }
    // Two entries with the same word fail decoding.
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
