/*
 * Bridges player events into Compose state: the first rendered frame marks the strip ready, and
 * each size change reports a display aspect.
 */
package pro.lorsavel.app.tvhome

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/** Слушатель плеера FilmStrip: первый кадр → [ready]; размер кадра → [onAspectKnown]. Top-level. */
class FilmStripListener internal constructor(
    private val ready: MutableState<Boolean>,
    private val onAspectKnown: (Float) -> Unit,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        ready.value = true
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.height > 0) {
            // Non-square pixels are allowed for: 1440 wide at ratio 4/3 over 1080 high gives about
            // 1.78; a zero height or aspect is skipped.
            val aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            if (aspect > 0f) onAspectKnown(aspect)
        }
    }
}
