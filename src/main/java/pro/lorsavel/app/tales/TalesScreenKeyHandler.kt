/*
 * Turns TV remote key presses on the tales screen into focus moves and clicks, and returns true
 * only when it consumes the event. It reads the dialog flags and the payment link on every event,
 * so it steps aside as soon as any of them opens.
 */
package pro.lorsavel.app.tales

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import pro.lorsavel.app.ui.RemoteClick

/** Handles TV remote keys on the tales screen while no dialog or payment page is open. */
internal class TalesScreenKeyHandler(
    private val isTv: Boolean,
    private val focusManager: FocusManager,
    private val descriptionDialog: MutableState<Boolean>,
    private val extrasDialog: MutableState<Boolean>,
    private val coloringDialog: MutableState<Boolean>,
    private val payUrl: MutableState<String?>,
    private val first: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * Each early return leaves the event unconsumed, so non-TV devices, open dialogs and a pending
     * payment page keep their default key handling.
     */
    override fun invoke(key: KeyEvent): Boolean {
        if (!isTv) return false
        if (descriptionDialog.value) return false
        if (extrasDialog.value) return false
        if (coloringDialog.value) return false
        if (payUrl.value != null) return false
        // Only KeyDown is handled, so the matching KeyUp falls through unconsumed.
        if (key.type != KeyEventType.KeyDown) return false
        return when (key.key) {
            Key.DirectionUp, Key.DirectionDown -> {
                val direction =
                    if (key.key == Key.DirectionUp) FocusDirection.Up else FocusDirection.Down
                // When moveFocus finds no target, for example past the last item, focus goes to
                // first instead. runCatching swallows any exception from requestFocus, and the key
                // counts as consumed either way.
                if (!focusManager.moveFocus(direction)) runCatching { first.requestFocus() }
                true
            }
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                val action = RemoteClick.current
                // A repeatCount of zero limits the click to the initial press, so holding the key
                // down does not fire the action again. Repeats and a null action go unconsumed.
                if (key.nativeKeyEvent.repeatCount == 0 && action != null) {
                    action.invoke()
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
