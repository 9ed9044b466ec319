/*
 * Turns a UTC calendar date into a hash seed and always builds a size-5 board from it, so every
 * call for the same day passes the same seed.
 */
package net.bravenia.wordthicket.core

import java.time.Instant
import java.time.ZoneOffset

object DailyChallenge {
    fun day(at: Instant = Instant.now()): String =
        at.atZone(ZoneOffset.UTC).toLocalDate().toString()

    // 64-bit FNV-1a hash of the tagged day string
    fun seed(day: String): ULong =
        "word-thicket-daily-v1:$day".toByteArray().fold(14695981039346656037UL) { hash, byte ->
            (hash xor byte.toUByte().toULong()) * 1099511628211UL
        }

    fun generate(day: String, lexicon: Lexicon): GeneratedBoard =
        BoardGenerator.generate(seed(day), 5, lexicon)
}
