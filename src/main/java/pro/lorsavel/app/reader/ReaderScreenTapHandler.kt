/*
 * Splits the reader screen into three equal vertical bands for taps: the left band steps back one
 * page, never below index 0, the right band calls goNext with the latest state holders, and the
 * middle band is ignored.
 */
package pro.lorsavel.app.reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ReaderScreenTapHandler(
    private val latestOnIndexChange: State<(Int) -> Unit>,
    private val latestIndex: State<Int>,
    private val latestTotal: State<Int>,
    private val latestOnFinished: State<() -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { p ->
            val third = size.width / 3f
            when {
                // The comparisons are strict, so on a 900 px screen a tap at exactly x 300 falls
                // in the ignored middle band.
                p.x < third -> latestOnIndexChange.value((latestIndex.value - 1).coerceAtLeast(0))
                p.x > size.width - third -> goNext(
                    latestIndex,
                    latestTotal,
                    latestOnIndexChange,
                    latestOnFinished
                )
                // центр — ничего
            }
        })
    }
}
