/*
 * Turns a per-item span lambda into one that takes an index. The grid's span scope stays the
 * receiver, so the lambda can still read line sizes.
 */
package pro.lorsavel.app.favorites

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class FavoritesSpanOfItem<T>(val span: LazyGridItemSpanScope.(item: T) -> GridItemSpan, val items: List<T>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws before span runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = scope.span(items[index])
}
