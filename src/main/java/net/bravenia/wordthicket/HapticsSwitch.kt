/*
 * Forwards each Boolean it is invoked with to game.updateHaptics.
 */
package net.bravenia.wordthicket

class HapticsSwitch(private val game: GameModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { game.updateHaptics(value) }
}
