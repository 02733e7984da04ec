/*
 * Compose DisposableEffect cleanup: when the effect leaves composition or restarts, it releases
 * the recorder, then stops the playback held in the shared player and playing states.
 */
package pro.lorsavel.app.voice

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class VoiceRecorderDisposable(
    private val recorder: Recorder,
    private val player: MutableState<MediaPlayer?>,
    private val playing: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.release()
        stopPlayback(player, playing)
    }
}
