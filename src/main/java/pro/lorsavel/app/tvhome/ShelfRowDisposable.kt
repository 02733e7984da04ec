/*
 * Cleanup that saves one shelf's horizontal position into the shared map, keyed by the shelf
 * title.
 */
package pro.lorsavel.app.tvhome

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

/** onDispose полки: позиция прокрутки → TvRestore.shelf[title]. Top-level. */
class ShelfRowDisposable(
    private val title: String,
    private val rowState: LazyListState,
) : DisposableEffectResult {
    override fun dispose() {
        // Shelves with the same title share one entry, and the last one disposed wins.
        TvRestore.shelf[title] = rowState.firstVisibleItemIndex to rowState.firstVisibleItemScrollOffset
    }
}
