/*
 * Rules for square letter grids stored row by row in a string. They cover checking board size,
 * scoring words, testing adjacency, reading a word from a path of cells and updating a tapped
 * path.
 */
package net.bravenia.wordthicket.core

import kotlin.math.abs

object WordRules {
    val sides = listOf(3, 4, 5)
    val durations = listOf(60, 90, 120, 180)

    fun side(board: String): Int? = sides.firstOrNull { it * it == board.length }
    fun valid(board: String): Boolean = side(board) != null && board.all { it in 'A'..'Z' }

    /**
     * Words shorter than 3 letters score 0, and a 10-letter word scores 60.
     */
    fun points(word: String): Int = when (word.length) {
        in 0..2 -> 0
        3 -> 3
        4 -> 5
        5 -> 9
        6 -> 15
        7 -> 24
        8 -> 36
        else -> 50 + (word.length - 9) * 10
    }

    /**
     * Uses eight-neighbour adjacency. With side 4, cells 3 and 4 are in neighbouring rows but in
     * columns 3 and 0, so rows never wrap and the cells do not touch.
     */
    fun touching(a: Int, b: Int, side: Int): Boolean {
        if (a == b) return false
        val rowDistance = abs(a / side - b / side)
        return rowDistance <= 1 && abs(a % side - b % side) <= 1
    }

    fun word(board: String, path: List<Int>): String? {
        val side = side(board) ?: return null
        if (!valid(board) || path.size < 3 || path.distinct().size != path.size) return null
        if (path.any { it !in board.indices }) return null
        if (path.zipWithNext().any { (a, b) -> !touching(a, b, side) }) return null
        return path.map { board[it].lowercaseChar() }.joinToString("")
    }

    /**
     * Invalid input returns the path unchanged. With path [0,1,5], tapping 1 gives [0,1], and
     * tapping 5 keeps the path as it is.
     */
    fun select(index: Int, path: List<Int>, side: Int): List<Int> {
        if (side !in sides || index !in 0 until side * side || path.any { it !in 0 until side * side }) return path
        if (path.lastOrNull() == index) return path
        // A tap on a new cell not touching the last one is ignored.
        if (path.isNotEmpty() && index !in path && !touching(path.last(), index, side)) return path
        // Selecting a cell already on the path cuts the path back to it
        val back = path.indexOf(index)
        return if (back >= 0) path.take(back + 1) else path + index
    }
}
