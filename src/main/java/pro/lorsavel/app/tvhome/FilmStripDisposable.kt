/*
 * Cleanup for the strip's player, run when the effect leaves composition.
 */
package pro.lorsavel.app.tvhome

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** onDispose FilmStrip: снять слушатель и отпустить ExoPlayer. Top-level. */
class FilmStripDisposable(
    private val player: ExoPlayer,
    private val listener: FilmStripListener,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is detached first, while the player is still live.
        player.removeListener(listener)
        player.release()
    }
}
