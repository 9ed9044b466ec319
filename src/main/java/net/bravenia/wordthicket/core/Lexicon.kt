/*
 * Normalizes the word lists and builds a trie over the playable words. It then finds every word on
 * a board by a depth-first search from each cell, following only trie edges so that dead prefixes
 * stop early.
 */
package net.bravenia.wordthicket.core

class Lexicon(input: List<String>, common: List<String>) {
    /**
     * Playable words are 3 to 25 letters from a to z; common words are only trimmed and
     * lowercased, so this list may hold words that are not playable.
     */
    val words: Set<String> = input
        .map { it.trim().lowercase() }
        .filter { it.length in 3..25 && it.all { ch -> ch in 'a'..'z' } }
        .toSet()
    val commonWords: Set<String> = common.map { it.trim().lowercase() }.toSet()

    /**
     * Trie nodes: index 0 is the root, and each array maps a letter to a child node index, or to
     * -1 when there is no child.
     */
    private val nodes = mutableListOf(IntArray(26) { -1 })
    private val endings = HashSet<Int>()

    init {
        // Build a trie of all words; endings holds the nodes that complete a word
        words.forEach { word ->
            var node = 0
            word.forEach { letter ->
                val index = letter - 'a'
                var child = nodes[node][index]
                if (child < 0) {
                    child = nodes.size
                    nodes[node][index] = child
                    nodes += IntArray(26) { -1 }
                }
                node = child
            }
            // For example, "cat" walks root→c→a→t, creating any missing nodes, then marks the t
            // node as an ending.
            endings += node
        }
    }

    fun solve(board: String): Map<String, List<Int>> {
        if (!WordRules.valid(board)) return emptyMap()
        val side = WordRules.side(board)!!
        val adjacency = board.indices.map { index ->
            board.indices.filter { WordRules.touching(index, it, side) }
        }
        val found = linkedMapOf<String, List<Int>>()
        val path = mutableListOf<Int>()
        val prefix = StringBuilder()

        fun visit(index: Int, node: Int, used: Int) {
            val child = nodes[node][board[index] - 'A']
            if (child < 0) return
            prefix.append(board[index].lowercaseChar())
            path += index
            // putIfAbsent keeps the first path found for a word, in start-cell order.
            if (child in endings) found.putIfAbsent(prefix.toString(), path.toList())
            // used is an Int bit mask of the cells already on the path, so no cell repeats within
            // one word.
            val nextUsed = used or (1 shl index)
            adjacency[index].forEach { next ->
                if ((nextUsed and (1 shl next)) == 0) visit(next, child, nextUsed)
            }
            path.removeAt(path.lastIndex)
            prefix.setLength(prefix.length - 1)
        }

        board.indices.forEach { visit(it, 0, 0) }
        return found
    }
}
