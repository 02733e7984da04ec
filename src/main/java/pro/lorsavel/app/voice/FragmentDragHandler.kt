/*
 * Lets a segment be reordered by long-press and horizontal drag. The gesture marks the segment in
 * dragK and adds the horizontal offset to dragDx. It then swaps the segment through the shared
 * order list. On release the new order goes to onReorder; on cancel the order is reset to the
 * fragments' keys.
 */
package pro.lorsavel.app.voice

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import pro.lorsavel.app.data.VoiceFragment

/**
 * Обработчик долгого нажатия + перетаскивания сегментов.
 */
internal class FragmentDragHandler(
    private val recording: Boolean,
    private val busy: Boolean,
    private val k: Int,
    private val dragK: MutableState<Int?>,
    private val dragDx: MutableState<Float>,
    private val frags: List<VoiceFragment>,
    private val onReorder: (List<Int>) -> Unit,
    private val order: MutableState<List<Int>>,
    private val widths: Map<Int, Float>,
    private val gapPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // While recording or busy, the handler returns without detecting gestures, so no drag can
        // start.
        if (recording || busy) return
        detectDragGesturesAfterLongPress(
            onDragStart = { _ -> dragK.value = k; dragDx.value = 0f },
            onDragEnd = {
                dragK.value = null; dragDx.value = 0f
                if (order.value != frags.map { it.k }) onReorder(order.value)
            },
            onDragCancel = { dragK.value = null; dragDx.value = 0f; order.value = frags.map { it.k } },
            onDrag = { change: PointerInputChange, offset ->
                change.consume()
                dragDx.value = dragDx.value + offset.x
                // Меняем сегмент местами с соседом, пока смещение перекрывает его ширину
                while (true) {
                    val i = order.value.indexOf(k)
                    // Direction follows the sign of the leftover offset, and an offset of zero
                    // counts as leftward.
                    val step = if (dragDx.value > 0) 1 else -1
                    val nb = order.value.getOrNull(i + step) ?: break
                    val w = widths[nb] ?: break
                    // A swap needs 60% of the neighbour's width. With width 100, gap 8 and offset
                    // 70, 70 ≥ 60 swaps and leaves 70 − 108 = −38. Then 38 < 60 against the
                    // neighbour now on the left, so the loop stops.
                    if (abs(dragDx.value) >= w * 0.6f) {
                        val m = order.value.toMutableList()
                        val tmp = m[i]; m[i] = m[i + step]; m[i + step] = tmp
                        order.value = m
                        dragDx.value -= step * (w + gapPx)
                    } else break
                }
            },
        )
    }
}
