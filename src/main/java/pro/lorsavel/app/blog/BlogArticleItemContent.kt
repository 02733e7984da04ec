/*
 * Composable item content that picks a block by index and draws it with BlogBlockView, passing the
 * isTV flag on unchanged.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders the article block at the given index.
class BlogArticleItemContent(
    private val blocks: List<BlogBlock>,
    private val isTV: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The scope receiver is unused; only the index chooses the block.
        BlogBlockView(blocks[index], isTV)
    }
}
