/*
 * Splits horizontal drags on a slider into thumb moves and back swipes: a drag that starts near
 * the thumb rewrites dragFraction, and any other drag is summed to decide on drag end whether to
 * call the latest prev callback.
 */
package pro.lorsavel.app.reader

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class SliderDragHandler(
    private val fraction: Float,
    private val latestPrev: State<() -> Unit>,
    private val dragFraction: MutableState<Float?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var onThumb = false
        var drag = 0f
        // The thumb zone is measured from the thumb centre, fraction times width: at density 1, a
        // 1000 px slider at fraction 0.3 grabs only starts strictly between x 244 and 356.
        val halfKnob = 56.dp.toPx()
        detectHorizontalDragGestures(
            onDragStart = { p ->
                val cx = fraction * size.width
                onThumb = abs(p.x - cx) < halfKnob
                drag = 0f
            },
            onHorizontalDrag = { change, dx ->
                change.consume()
                if (onThumb) {
                    // Uses the absolute pointer x rather than accumulated dx so the thumb tracks
                    // the finger, clamped because the pointer can leave the slider's bounds.
                    dragFraction.value = (change.position.x / size.width).coerceIn(0f, 1f)
                } else {
                    drag += dx
                }
            },
            onDragEnd = {
                // свайп вправо мимо ползунка — к предыдущему
                if (!onThumb && drag >= 60.dp.toPx()) latestPrev.value()
            }
        )
    }
}
