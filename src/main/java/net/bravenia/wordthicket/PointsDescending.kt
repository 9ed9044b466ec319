/*
 * Orders found words by points, highest first; equal points compare as equal.
 */
package net.bravenia.wordthicket

import net.bravenia.wordthicket.core.FoundWord

class PointsDescending : Comparator<FoundWord> {
    override fun compare(
        a: FoundWord,
        b: FoundWord,
    ): Int = b.points.compareTo(a.points)
}
