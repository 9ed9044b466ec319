/*
 * Releases the given SoundPool when the Compose effect returning this is disposed.
 */
package net.bravenia.wordthicket

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

class SoundPoolDisposer(private val soundPool: SoundPool) : DisposableEffectResult {
    override fun dispose() = soundPool.release()
}
