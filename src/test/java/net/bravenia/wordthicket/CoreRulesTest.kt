/*
 * Unit tests of the core rules, run without any screen. They cover WordRules scoring, adjacency
 * and path selection, Lexicon.solve, seeded and daily boards, medal targets, round timing across a
 * pause, and saving and loading rounds. Most cases use the 3x3 board CATARESON, which reads C A T
 * / A R E / S O N, with a small lexicon.
 */
package net.bravenia.wordthicket

import net.bravenia.wordthicket.core.BoardGenerator
import net.bravenia.wordthicket.core.DailyChallenge
import net.bravenia.wordthicket.core.FoundWord
import net.bravenia.wordthicket.core.Lexicon
import net.bravenia.wordthicket.core.MedalTargets
import net.bravenia.wordthicket.core.Round
import net.bravenia.wordthicket.core.WordRules
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    /**
     * Of these words, only five fit CATARESON. "sos" would need its single S tile twice, "ox" is
     * shorter than three letters, and the board has no ï.
     */
    private val lexicon = Lexicon(listOf("cat", "are", "era", "son", "ten", "sos", "ox", "naïve"), listOf("cat"))

    @Test
    fun wordRules() {
        // Lengths 2 to 10 map to these points, and two letters score 0.
        assertEquals(listOf(0, 3, 5, 9, 15, 24, 36, 50, 60), listOf(2, 3, 4, 5, 6, 7, 8, 9, 10).map { WordRules.points("x".repeat(it)) })
        // On a 3x3 board, tile 0 and tile 4 are diagonal neighbours. Tiles 2 and 3 are next to
        // each other by index but sit at opposite ends of two rows.
        assertTrue(WordRules.touching(0, 4, 3))
        assertFalse("rows do not wrap", WordRules.touching(2, 3, 3))
        assertEquals("cat", WordRules.word("CATARESON", listOf(0, 1, 2)))
        assertNull("not touching", WordRules.word("CATARESON", listOf(0, 2, 5)))
        assertNull("a tile twice", WordRules.word("CATARESON", listOf(0, 1, 0)))
        assertNull("too short", WordRules.word("CATARESON", listOf(0, 1)))
        // select(tile, path, side): moving back onto tile 1 cuts the path after it, and tile 8
        // does not touch tile 0, so the path stays [0].
        assertEquals("back onto the path cuts it", listOf(0, 1), WordRules.select(1, listOf(0, 1, 2), 3))
        assertEquals("a far tile is ignored", listOf(0), WordRules.select(8, listOf(0), 3))
        assertFalse(WordRules.valid("CATAReSON"))
    }

    @Test
    fun solveFindsEachWordOnceWithAPathThatSpellsIt() {
        val solutions = lexicon.solve("CATARESON")
        assertEquals(setOf("cat", "are", "era", "son", "ten"), solutions.keys)
        solutions.forEach { (word, path) -> assertEquals(word, WordRules.word("CATARESON", path)) }
        // An eight-letter board is not square, so it yields no solutions.
        assertEquals(emptyMap<String, List<Int>>(), lexicon.solve("CATARESO"))
    }

    @Test
    fun boardsFollowTheirSeedOrDay() {
        val board = BoardGenerator.generate(42u, 4, lexicon)
        assertEquals(board, BoardGenerator.generate(42u, 4, lexicon))
        assertEquals(4, WordRules.side(board.letters))
        assertEquals(BoardGenerator.solo(7u, lexicon), BoardGenerator.solo(7u, lexicon))
        val today = DailyChallenge.generate("2026-12-16", lexicon)
        assertEquals(today, DailyChallenge.generate("2026-12-16", lexicon))
        assertEquals(5, WordRules.side(today.letters))
        assertNotEquals(today.letters, DailyChallenge.generate("2026-12-17", lexicon).letters)
        assertEquals("2026-12-16", DailyChallenge.day(java.time.Instant.parse("2026-12-16T23:59:00Z")))
    }

    @Test
    fun medalTargets() {
        assertEquals(MedalTargets(20, 35, 55), MedalTargets.make(1, 90, 100))
        // With available set to 15, the targets become 13, 14 and 15 instead of 20, 35 and 55.
        assertEquals("capped to what the board holds", MedalTargets(13, 14, 15), MedalTargets.make(1, 90, 15, available = 15))
        val targets = MedalTargets(20, 35, 55)
        // 19 is just below bronze and gets no medal, and a score equal to a target earns that
        // medal.
        assertEquals(listOf(null, "Bronze", "Silver", "Gold"), listOf(19, 20, 35, 55).map(targets::medal))
    }

    @Test
    fun roundTiming() {
        // Times are milliseconds from startedAt 0. At 10 s, 80 of 90 seconds are left. Paused at
        // 10 s, it still shows 80 at 50 s. Resumed at 50 s, it shows 75 five seconds later. Long
        // past the end, it floors at 0.
        val round = Round("r", "CATARESON", 90, 1, MedalTargets(1, 2, 3), startedAt = 0)
        assertEquals(80, round.remaining(10_000))
        val paused = round.pause(10_000)
        assertEquals("the clock stops while paused", 80, paused.remaining(50_000))
        assertEquals("and goes on from there", 75, paused.resume(50_000).remaining(55_000))
        assertEquals(0, round.remaining(200_000))
        assertNull(round.copy(duration = 0).remaining(10_000))
        assertEquals(90, round.copy(startedAt = null).remaining(10_000))
    }

    @Test
    fun savedRoundsRoundTripAndCorruptOnesAreRefused() {
        val round = Round("r", "CATARESON", 90, 1, MedalTargets(1, 2, 3), startedAt = 5, words = listOf(FoundWord("cat", listOf(0, 1, 2), 9)))
        assertEquals(round, decodeRound(encodeRound(round)))
        val saved = encodeRound(round).toString()
        // Each corruption must make decodeRound throw: "cat" renamed to "son" on a path that
        // spells cat, a board cut to eight letters, and a second "cat" inserted ahead of the
        // first.
        listOf(
            saved.replace("\"cat\"", "\"son\""),
            saved.replace("CATARESON", "CATARESO"),
            saved.replace("[{", "[{\"word\":\"cat\",\"path\":[0,1,2],\"elapsed\":1},{"),
        ).forEach { corrupt -> assertTrue(corrupt, runCatching { decodeRound(JSONObject(corrupt)) }.isFailure) }
    }
}
