/*
 * Turns a per-post span function into the index-based form that a lazy grid span lambda expects.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import pro.lorsavel.app.data.BlogPost

// Maps an item index to the grid span of the post at that index.
class BlogGridItemSpan(
    private val span: LazyGridItemSpanScope.(BlogPost) -> GridItemSpan,
    private val items: List<BlogPost>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span scope is passed on as the receiver, so span can still read grid values such as
     * maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
