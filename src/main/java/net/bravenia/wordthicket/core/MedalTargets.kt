/*
 * Computes three score thresholds from level, duration and a familiar score, and grades a score
 * against them, checking gold first. When an available count of at least 3 is given, the
 * thresholds are capped to it.
 */
package net.bravenia.wordthicket.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

data class MedalTargets(val bronze: Int, val silver: Int, val gold: Int) {
    fun medal(score: Int): String? = when {
        score >= gold -> "Gold"
        score >= silver -> "Silver"
        score >= bronze -> "Bronze"
        else -> null
    }

    companion object {
        fun make(level: Int, duration: Int, familiarScore: Int, available: Int? = null): MedalTargets {
            // Duration 0 means untimed and uses a factor of 1; a duration of 90 gives 1.0 and 360
            // gives 2.0.
            val time = if (duration == 0) 1.0 else sqrt(duration / 90.0)
            val difficulty = 1.0 + (level - 1).coerceIn(0, 20) * 0.035
            val base = min(45.0, max(15.0, familiarScore * 0.22))
            // Example: level 1, duration 90 and familiarScore 100 give base 22, bronze 20, silver
            // 35 and gold 55.
            val bronze = max(10, (base * time * difficulty / 5.0).roundToInt() * 5)
            val silver = (bronze * 1.8 / 5.0).roundToInt() * 5
            val gold = (bronze * 2.8 / 5.0).roundToInt() * 5
            if (available == null || available < 3) return MedalTargets(bronze, silver, gold)
            // Keep the targets strictly increasing and reachable with the available words
            val cappedGold = min(gold, available)
            val cappedSilver = min(silver, cappedGold - 1)
            return MedalTargets(min(bronze, cappedSilver - 1), cappedSilver, cappedGold)
        }
    }
}
