/*
 * Shows a fullscreen TV catalog and handles remote keys itself. The Compose content gets a shared
 * status state and hands back its focus manager. Every key-down rewrites that status, and D-pad
 * arrows move focus through the stored manager and are consumed, while everything else takes
 * normal dispatch.
 */
package pro.lorsavel.app.tv

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

class TvActivity : ComponentActivity() {
    private val lastKey = mutableStateOf("пульт: жду нажатие кнопки…")
    /**
     * Filled by the TvCatalog callback; while it is null, arrow presses are still consumed but
     * move nothing.
     */
    private var focusManagerRef: FocusManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // полноэкранный режим — скрываем статус-бар
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContent { TvCatalog(lastKey, { focusManagerRef = it }) }
    }

    // Каждое нажатие кнопки видно на экране (код + имя).
    // Стрелки вручную двигают фокус.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            lastKey.value = "код клавиши: ${event.keyCode} (${KeyEvent.keyCodeToString(event.keyCode)})"
            val dir = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> FocusDirection.Up
                KeyEvent.KEYCODE_DPAD_DOWN -> FocusDirection.Down
                KeyEvent.KEYCODE_DPAD_LEFT -> FocusDirection.Left
                KeyEvent.KEYCODE_DPAD_RIGHT -> FocusDirection.Right
                else -> null
            }
            if (dir != null) {
                focusManagerRef?.moveFocus(dir)
                // Consuming the arrow keeps the default focus search from moving focus a second
                // time.
                return true
            }
        }
        // Key-up events, including arrows, and all other keys go through normal dispatch.
        return super.dispatchKeyEvent(event)
    }
}
