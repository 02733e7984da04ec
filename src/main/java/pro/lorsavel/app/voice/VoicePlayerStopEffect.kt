/*
 * Acts as a disposal callback that stops and then releases whatever media player the shared state
 * holds when the effect ends.
 */
package pro.lorsavel.app.voice

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class VoicePlayerStopEffect(
    private val playerState: MutableState<MediaPlayer?>,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.let {
            // Stop and release are wrapped separately, so a stop that throws in a bad player state
            // still lets release run.
            runCatching { it.stop() }
            runCatching { it.release() }
        }
    }
}
