/*
 * Forwards each Boolean it is invoked with to game.setUsage.
 */
package net.bravenia.wordthicket

class UsageSwitch(private val game: GameModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { game.setUsage(value) }
}
