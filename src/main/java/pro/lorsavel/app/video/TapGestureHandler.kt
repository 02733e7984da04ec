/*
 * Defines a pointer-input handler whose tap detection runs an empty callback on every tap.
 */
package pro.lorsavel.app.video

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

private val TapGestureHandler: PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onTap = {})
}
