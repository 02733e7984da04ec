/*
 * Animates the frame strip back one item from the first visible one, clamped at item 0.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.lazy.LazyListState

class ScrollToPreviousFrame(
    private val framesState: LazyListState,
) {
    suspend operator fun invoke() {
        framesState.animateScrollToItem((framesState.firstVisibleItemIndex - 1).coerceAtLeast(0))
    }
}
