/*
 * Turns a finished horizontal swipe on the reader screen into page navigation, reading index,
 * total and callbacks through State holders so the running gesture loop always sees current values
 * without restarting.
 */
package pro.lorsavel.app.reader

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class ReaderScreenDragHandler(
    private val latestIndex: State<Int>,
    private val latestOnIndexChange: State<(Int) -> Unit>,
    private val latestTotal: State<Int>,
    private val latestOnFinished: State<() -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var drag = 0f
        // Only the net distance at drag end counts: a total of 60 dp or more to the left calls
        // goNext, the same to the right steps back one page, and anything shorter does nothing.
        val threshold = 60.dp.toPx()
        detectHorizontalDragGestures(
            onDragStart = { drag = 0f },
            onHorizontalDrag = { change, dx ->
                change.consume()
                drag += dx
            },
            onDragEnd = {
                when {
                    drag <= -threshold -> goNext(
                        latestIndex,
                        latestTotal,
                        latestOnIndexChange,
                        latestOnFinished
                    )
                    // At index 0 the callback still runs, receiving 0 again.
                    drag >= threshold -> latestOnIndexChange.value((latestIndex.value - 1).coerceAtLeast(0))
                }
                drag = 0f
            }
        )
    }
}
