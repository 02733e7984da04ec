/*
 * On disposal, undoes edge-to-edge display: the window again fits inside the system windows, and
 * the status and navigation bars are shown.
 */
package pro.lorsavel.app.voice

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class VoiceWindowRestoreEffect(
    private val window: Window?,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // Either argument may be null, and each step is skipped on its own when its target is
        // absent.
        if (window != null) WindowCompat.setDecorFitsSystemWindows(window, true)
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
