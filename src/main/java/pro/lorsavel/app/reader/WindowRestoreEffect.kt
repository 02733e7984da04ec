/*
 * Runs when its Compose disposable effect leaves and undoes an immersive layout: the window fits
 * system windows again and the system bars are shown, each step skipped when its holder is null.
 */
package pro.lorsavel.app.reader

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class WindowRestoreEffect(
    private val window: Window?,
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        // На выходе возвращаем системные панели и отступы окна.
        if (window != null) WindowCompat.setDecorFitsSystemWindows(window, true)
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
