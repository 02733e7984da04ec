/*
 * Animates the strip three items back, clamped at index 0, so index 2 scrolls to 0.
 */
package pro.lorsavel.app.colorings

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollStripBackward(strip: LazyListState) {
    strip.animateScrollToItem((strip.firstVisibleItemIndex - 3).coerceAtLeast(0))
}
