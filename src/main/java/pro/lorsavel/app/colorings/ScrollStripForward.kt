/*
 * Scrolls the strip to the highest visible index, kept at least one past the current first item
 * and never past the last item.
 */
package pro.lorsavel.app.colorings

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollStripForward(
    visible: List<Int>,
    strip: LazyListState,
    library: ColoringLibrary
) {
    val last = visible.maxOrNull() ?: 0
    // With an empty list, first item 4 and last index 9, the target 0 becomes 5.
    strip.animateScrollToItem(last.coerceAtLeast(strip.firstVisibleItemIndex + 1).coerceAtMost(library.items.lastIndex))
}
