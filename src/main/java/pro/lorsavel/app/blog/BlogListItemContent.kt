/*
 * Renders one row of a lazy blog list: it looks up the post at the given index and draws it with
 * BlogListItem, which gives the row a focus requester when that post equals the first element of
 * posts and hands PostCard a click callback that opens the post.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import pro.lorsavel.app.data.BlogPost

class BlogListItemContent(
    private val items: List<BlogPost>,
    private val posts: List<BlogPost>,
    private val firstFocus: FocusRequester,
    private val onOpen: (BlogPost) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        BlogListItem(posts, items[index], firstFocus, onOpen)
    }
}
