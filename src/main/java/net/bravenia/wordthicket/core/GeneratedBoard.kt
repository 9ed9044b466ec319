/*
 * A board's letters, one cell path for each solvable word, and the summed points of the solutions
 * found in the common-word list.
 */
package net.bravenia.wordthicket.core

data class GeneratedBoard(
    val letters: String,
    val solutions: Map<String, List<Int>>,
    val familiarScore: Int,
)
