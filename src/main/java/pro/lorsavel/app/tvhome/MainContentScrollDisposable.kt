/*
 * Cleanup that saves the main list's position into the shared restore object when the screen
 * leaves.
 */
package pro.lorsavel.app.tvhome

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

/**
 * onDispose MainContent: записывает позицию списка в [TvRestore].
 * Top-level.
 */
class MainContentScrollDisposable(
    private val listState: LazyListState,
) : DisposableEffectResult {
    override fun dispose() {
        // Index and pixel offset are saved together because both are needed to restore the exact
        // spot.
        TvRestore.scrollIndex = listState.firstVisibleItemIndex
        TvRestore.scrollOffset = listState.firstVisibleItemScrollOffset
    }
}
