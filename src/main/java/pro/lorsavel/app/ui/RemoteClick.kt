/*
 * Single shared slot for the action a remote press runs. It is null when nothing is registered.
 */
package pro.lorsavel.app.ui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged

/** Текущий обработчик нажатия, который вызывает пульт. */
internal object RemoteClick {
    var current: (() -> Unit)? = null
}

/*
 * Lets a focused element publish its click action in RemoteClick.current, a single shared slot.
 * Gaining focus sets the slot. Losing focus or leaving composition clears it, but only if this
 * handler still owns it.
 */
/**
 * Регистрирует onClick в RemoteClick.current, пока элемент (или его потомок) в фокусе;
 * при потере фокуса или уходе из композиции обработчик снимается, если он ещё текущий.
 */
fun Modifier.remoteClick(onClick: () -> Unit): Modifier = composed {
    // Стабильная обёртка, всегда вызывающая актуальный onClick.
    val updated = rememberUpdatedState(onClick)
    // The remembered lambda keeps one identity across recompositions, so the === ownership checks
    // still match after onClick changes.
    val handler: () -> Unit = remember { { updated.value() } }
    DisposableEffect(Unit) {
        // The identity check stops this element from wiping a handler that another element
        // installed after focus moved.
        onDispose { if (RemoteClick.current === handler) RemoteClick.current = null }
    }
    Modifier.onFocusChanged { st ->
        if (st.hasFocus) RemoteClick.current = handler
        else if (RemoteClick.current === handler) RemoteClick.current = null
    }
}
