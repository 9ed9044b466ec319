/*
 * Holds one immutable round, and pause and resume return copies. While paused, time runs from
 * startedAt to pausedAt; otherwise it runs from startedAt to now.
 */
package net.bravenia.wordthicket.core

import kotlin.math.max

data class Round(
    val id: String,
    val board: String,
    val duration: Int,
    val level: Int,
    val targets: MedalTargets,
    val daily: String? = null,
    val startedAt: Long? = null,
    val pausedAt: Long? = null,
    val finished: Boolean = false,
    val words: List<FoundWord> = emptyList()
) {
    val side: Int get() = WordRules.side(board)!!
    val score: Int get() = words.sumOf { it.points }
    val practice: Boolean get() = duration == 0 || daily != null
    fun elapsed(now: Long): Long = startedAt?.let { max(0L, (pausedAt ?: now) - it) } ?: 0L
    /**
     * Elapsed is divided by 1000 and truncated, so duration 90 with elapsed 30500 leaves 60. A
     * null result means the round is untimed.
     */
    fun remaining(now: Long): Int? = when {
        duration == 0 -> null
        startedAt == null -> duration
        else -> max(0, duration - (elapsed(now) / 1000).toInt())
    }
    fun pause(now: Long): Round =
        if (startedAt == null || finished || pausedAt != null) this else copy(pausedAt = now)
    /**
     * Moving startedAt forward by the length of the pause keeps the paused interval out of
     * elapsed.
     */
    fun resume(now: Long): Round =
        if (pausedAt == null || startedAt == null) this
        else copy(startedAt = startedAt + max(0L, now - pausedAt), pausedAt = null)
}
