/*
 * Result for a Compose DisposableEffect that unregisters the observer from its lifecycle when the
 * effect is disposed, on leaving composition or restarting.
 */
package pro.lorsavel.app.colorings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
