/*
 * Animates the frame strip forward one item, capped at the last preview index. With five frames,
 * index 4 stays at 4.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.lazy.LazyListState
import pro.lorsavel.app.data.Frame

class ScrollToNextFrame(
    private val framesState: LazyListState,
    private val preview: List<Frame>,
) {
    suspend operator fun invoke() {
        framesState.animateScrollToItem((framesState.firstVisibleItemIndex + 1).coerceAtMost(preview.size - 1))
    }
}
