/*
 * Turns a tap on the slider into a position by writing tap x over width, clamped to 0..1, into
 * dragFraction; x 250 on a 1000 px width gives 0.25.
 */
package pro.lorsavel.app.reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SliderTapHandler(
    private val dragFraction: MutableState<Float?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { pos ->
            dragFraction.value = (pos.x / size.width).coerceIn(0f, 1f)
        })
    }
}
