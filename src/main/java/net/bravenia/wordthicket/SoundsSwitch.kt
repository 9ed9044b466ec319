/*
 * Forwards each Boolean it is invoked with to game.updateSounds.
 */
package net.bravenia.wordthicket

class SoundsSwitch(private val game: GameModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { game.updateSounds(value) }
}
