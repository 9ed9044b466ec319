/*
 * Builds letter boards from a seed. Each attempt rolls 25 six-faced dice, shuffles them and keeps
 * the first side-squared letters. If the vowel count is in range, it solves the board with the
 * lexicon. An attempt whose common words meet the minimums for its size is returned at once;
 * otherwise the best-scoring attempt of 24 wins. A fixed letter set, shuffled by the same
 * generator, is used only when no attempt passed the vowel check.
 */
package net.bravenia.wordthicket.core

object BoardGenerator {
    private val dice = listOf(
        "AAAFRS", "AAEEEE", "AAFIRS", "ADENNN", "AEEEEM", "AEEGMU", "AEGMNN", "AFIRSY",
        "BJKQXZ", "CCENST", "CEIILT", "CEILPT", "CEIPST", "DHHNOT", "DHHLOR", "DHLNOR",
        "DDLNOR", "EIIITT", "EMOTTT", "ENSSSU", "FIPRSY", "GORRVW", "HIPRRY", "NOOTUW",
        "OOOTTU",
    )

    /**
     * Picks the board size from WordRules.sides with the seed's generator, then passes the
     * generator's next value to generate as its seed.
     */
    fun solo(seed: ULong, lexicon: Lexicon): GeneratedBoard {
        val random = SeededRandom(seed)
        val side = WordRules.sides[random.index(WordRules.sides.size)]
        return generate(random.next(), side, lexicon)
    }

    fun generate(seed: ULong, side: Int = 5, lexicon: Lexicon): GeneratedBoard {
        require(side in WordRules.sides)
        val random = SeededRandom(seed)
        var best: GeneratedBoard? = null
        var bestQuality = -1
        repeat(24) {
            // One face per die, chosen by the generator, listed in dice order before the shuffle.
            val letters = dice.map { it[random.index(it.length)] }.toMutableList()
            // Fisher-Yates shuffle driven by the seeded random
            (letters.lastIndex downTo 1).forEach { index ->
                val swap = random.index(index + 1)
                val current = letters[index]
                letters[index] = letters[swap]
                letters[swap] = current
            }
            val raw = letters.take(side * side).joinToString("")
            val vowels = raw.count { it in "AEIOU" }
            // The vowel bounds scale with the board: with 25 letters, 6 to 13 vowels pass; with
            // 16, 4 to 8; with 9, 2 to 4.
            if (vowels <= raw.length / 2 + (if (side == 5) 1 else 0) && vowels >= maxOf(2, raw.length / 4)) {
                val candidate = candidate(lexicon, raw)
                val familiar = candidate.solutions.keys.filter { it in lexicon.commonWords }
                // Example: a familiarScore of 150 with 7 common words of five or more letters
                // gives 150 + 7 * 12 = 234; the long-word bonus stops counting at 12 words.
                val quality = candidate.familiarScore + familiar.count { it.length >= 5 }.coerceAtMost(12) * 12
                if (quality > bestQuality) {
                    best = candidate
                    bestQuality = quality
                }
                val minimumWords = when (side) {
                    3 -> 8
                    4 -> 16
                    else -> 24
                }
                val minimumLong = when (side) {
                    3 -> 1
                    4 -> 3
                    else -> 5
                }
                val minimumScore = when (side) {
                    3 -> 40
                    4 -> 100
                    else -> 160
                }
                if (familiar.size >= minimumWords && familiar.count { it.length >= 5 } >= minimumLong && candidate.familiarScore >= minimumScore) {
                    return candidate
                }
            }
        }
        // best is null only when every attempt failed the vowel check; the fallback shuffle
        // continues the same generator.
        return best ?: run {
            val letters = when (side) {
                3 -> "CATREDSON"
                4 -> "CATSARENDILOPGTO"
                else -> "AEIOUAEIRSTLNCDMPHOGUTENS"
            }.toMutableList()
            (letters.lastIndex downTo 1).forEach { index ->
                val swap = random.index(index + 1)
                val current = letters[index]
                letters[index] = letters[swap]
                letters[swap] = current
            }
            candidate(lexicon, letters.joinToString(""))
        }
    }

    private fun candidate(lexicon: Lexicon, letters: String): GeneratedBoard {
        val solutions = lexicon.solve(letters)
        return GeneratedBoard(letters, solutions, solutions.keys.filter { it in lexicon.commonWords }.sumOf(WordRules::points))
    }
}
