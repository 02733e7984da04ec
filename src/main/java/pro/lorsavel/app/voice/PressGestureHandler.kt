/*
 * Builds a pointer handler for a press control: a quick tap calls onEffect with strength 100,
 * while holding past longPress turns vertical movement into a strength from 10 to 100, written
 * live to value and passed to onEffect on release. pressed and dragging expose the gesture's phase
 * to callers.
 */
package pro.lorsavel.app.voice

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.positionChange

internal fun pressGestureHandler(
    longPress: Long,
    onEffect: (String, Int) -> Unit,
    id: String,
    trackPx: Float,
    curEnabled: State<Boolean>,
    pressed: MutableState<Boolean>,
    curStrength: State<Int>,
    value: MutableIntState,
    dragging: MutableState<Boolean>,
): PointerInputEventHandler =
    PointerInputEventHandler {
        awaitEachGesture {
            val down = awaitFirstDown()
            // A disabled control ignores the whole gesture, so pressed is never set.
            if (!curEnabled.value) return@awaitEachGesture
            pressed.value = true
            try {
                var released = false
                // released tells a timeout apart from a cancelled gesture, since both leave up
                // null.
                val up = withTimeoutOrNull(longPress) {
                    waitForUpOrCancellation().also { released = true }
                }
                if (!released) {
                    if (id != "none" && curEnabled.value) {
                        // Held past the long-press timeout: vertical drag adjusts the strength.
                        val base = curStrength.value.coerceIn(10, 100)
                        value.intValue = base
                        dragging.value = true
                        var accum = 0f
                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.find { it.id == down.id } ?: break
                            accum += change.positionChange().y
                            // Upward drag (negative y) raises the value, and a full trackPx of
                            // travel spans 90 points. E.g. base 50, trackPx 300, accum -150 gives
                            // 95; accum 300 gives -40, clamped to 10.
                            val v = (base - accum / trackPx * 90f).toInt().coerceIn(10, 100)
                            value.intValue = v
                            change.consume()
                            if (!change.pressed) break
                        }
                        dragging.value = false
                        onEffect(id, value.intValue)
                    } else {
                        waitForUpOrCancellation()
                    }
                } else {
                    // A cancelled tap yields null and fires nothing.
                    up?.let { onEffect(id, 100) }
                }
            } finally {
                pressed.value = false
            }
        }
    }
