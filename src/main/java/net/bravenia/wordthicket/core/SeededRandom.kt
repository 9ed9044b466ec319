/*
 * Gives a repeatable sequence: the same seed always produces the same values, and index reduces
 * each value into 0 until count.
 */
package net.bravenia.wordthicket.core

// SplitMix64 generator
class SeededRandom(seed: ULong) {
    /**
     * A seed of 0 is replaced by a fixed constant.
     */
    private var state: ULong = seed.takeIf { it != 0uL } ?: 0x9e3779b97f4a7c15uL

    fun next(): ULong {
        state += 0x9e3779b97f4a7c15uL
        var z = state
        z = (z xor (z shr 30)) * 0xbf58476d1ce4e5b9uL
        z = (z xor (z shr 27)) * 0x94d049bb133111ebuL
        return z xor (z shr 31)
    }

    fun index(count: Int): Int = (next() % count.toULong()).toInt()
}
