/*
 * On disposal, sets four shared RemoteMedia fields back to null, so values stored there do not
 * outlive this effect.
 */
package pro.lorsavel.app.voice

import androidx.compose.runtime.DisposableEffectResult
import pro.lorsavel.app.ui.RemoteMedia

internal class RemoteMediaResetEffect : DisposableEffectResult {
    override fun dispose() {
        RemoteMedia.menuToggle = null
        RemoteMedia.satDelta = null
        RemoteMedia.satSet = null
        RemoteMedia.voiceSat = null
    }
}
