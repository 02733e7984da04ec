/*
 * Wraps a MediaPlayer as the result of a Compose disposable effect, so that when the effect leaves
 * the composition the player is stopped and then released.
 */
package pro.lorsavel.app.voice

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class PlayerDisposable(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop and release independently; failures of either are ignored
        runCatching { player.stop() }
        runCatching { player.release() }
    }
}
