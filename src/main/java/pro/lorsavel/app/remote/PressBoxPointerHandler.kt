/*
 * Turns a press on a Compose element into an immediate tap callback, an optional auto-repeat while
 * the press is held, and a pressed flag for visual feedback. Compose runs invoke as the
 * pointer-input block. The caller owns the pressed state cell and the coroutine scope, and both
 * are shared with this handler.
 */
package pro.lorsavel.app.remote

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Gesture handler for a press box: tap-down sets the pressed cell, fires a
 * haptic and the tap, and, when repeat is set, launches a repeat loop
 * (450 ms delay, then every 150 ms); release cancels the job and clears the cell.
 */
internal class PressBoxPointerHandler(
    private val view: View,
    private val onTap: () -> Unit,
    private val repeat: Boolean,
    private val coroutineScope: CoroutineScope,
    private val pressedState: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                pressedState.value = true
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onTap()
                val job: kotlinx.coroutines.Job? =
                    if (repeat) {
                        // The loop runs in the caller's scope rather than the gesture's, so it is
                        // cancelled explicitly after release. Holding for 1 s gives taps at 0,
                        // 450, 600, 750 and 900 ms.
                        coroutineScope.launch {
                            delay(450L)
                            while (true) {
                                onTap()
                                delay(150L)
                            }
                        }
                    } else {
                        // Without repeat there is no job, so the cancel after release does
                        // nothing.
                        null
                    }
                tryAwaitRelease()
                job?.cancel()
                pressedState.value = false
            },
        )
    }
}
