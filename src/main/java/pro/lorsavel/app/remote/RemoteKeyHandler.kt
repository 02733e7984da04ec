/*
 * Lets one object serve as the key callback by bundling the view, the scope and four state cells,
 * then passing them along with each key.
 */
package pro.lorsavel.app.remote

import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Key-dispatch delegate that captures the view, scope and state cells and
 * forwards every key to the shared sendRemoteKey function.
 */
internal class RemoteKeyHandler(
    private val view: View,
    private val coroutineScope: CoroutineScope,
    private val effCodeState: MutableState<String>,
    private val onlineState: MutableState<Boolean>,
    private val noteState: MutableState<String>,
    private val kickState: MutableState<Int>,
) : (String) -> Unit {
    /**
     * Every call passes the same captured cells, so all keys read and write one shared set of
     * state.
     */
    override fun invoke(key: String) {
        sendRemoteKey(view, coroutineScope, effCodeState, onlineState, noteState, kickState, key)
    }
}
