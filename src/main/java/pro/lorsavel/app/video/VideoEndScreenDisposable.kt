/*
 * Effect cleanup that sets RemoteMedia's end focus to null when disposed.
 */
package pro.lorsavel.app.video

import androidx.compose.runtime.DisposableEffectResult

import pro.lorsavel.app.ui.RemoteMedia

private class VideoEndScreenDisposable : DisposableEffectResult {
    override fun dispose() {
        RemoteMedia.endFocus = null
    }
}
