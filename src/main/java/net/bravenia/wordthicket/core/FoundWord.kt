/*
 * A found word with its cell path and elapsed time; its points are recomputed from the word on
 * each read.
 */
package net.bravenia.wordthicket.core

data class FoundWord(
    val word: String,
    val path: List<Int>,
    val elapsedMs: Long,
) {
    val points: Int
        get() = WordRules.points(word)
}
