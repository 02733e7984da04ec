/*
 * Maps a press on a square area holding a circular direction pad to one of five keys by its offset
 * from the centre. The key is sent at once and, except for the centre key, auto-repeats while the
 * press is held. The pressed key name is written to a shared state cell for highlighting and
 * cleared to null on release.
 */
package pro.lorsavel.app.remote

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Named gesture delegate carrying the captured state cells for the round pad. */
internal class RoundPadPointerHandler(
    private val sizePx: Float,
    private val view: View,
    private val onKey: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val pressedState: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Presses outside the circle return early, before the pressed state or key callback are
        // touched, so there is nothing to clean up for them.
        detectTapGestures(
            onPress = { pt ->
                val cx = sizePx / 2f
                val cy = sizePx / 2f
                val dx = pt.x - cx
                val dy = pt.y - cy
                val r = sqrt(dx * dx + dy * dy)
                val half = sizePx / 2f
                // Presses outside the circle are ignored.
                if (r > half) return@detectTapGestures
                val zone = when {
                    // The centre key covers distances below 42% of the radius. With sizePx 200 the
                    // radius is 100, so a press 30 px from the centre gives ok and one 60 px away
                    // gives a direction.
                    r < half * 0.42f -> "ok"
                    // The larger of the horizontal and vertical offsets picks the axis, and ties
                    // go to up or down. Screen y grows downward, so positive dy means down. For
                    // example, dx 50 with dy -20 gives right.
                    abs(dx) > abs(dy) -> if (dx > 0) "right" else "left"
                    else -> if (dy > 0) "down" else "up"
                }
                pressedState.value = zone
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onKey(zone)
                val job = if (zone != "ok") {
                    // Only arrow keys repeat: first after 450 ms, then every 150 ms. The job runs
                    // in the caller's scope, so it is cancelled after release.
                    coroutineScope.launch {
                        delay(450L)
                        while (true) { onKey(zone); delay(150L) }
                    }
                } else null
                tryAwaitRelease()
                job?.cancel()
                pressedState.value = null
            },
        )
    }
}
