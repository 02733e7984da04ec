/*
 * Composable grid item content that picks a post by index from items and draws it as a PostCard
 * with an action that opens it. A post equal to the first entry of posts also gets the firstFocus
 * requester attached.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import pro.lorsavel.app.data.BlogPost

// Renders the post card at the given index.
class BlogGridItemContent(
    private val items: List<BlogPost>,
    private val posts: List<BlogPost>,
    private val firstFocus: FocusRequester,
    private val onOpen: (BlogPost) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index refers to items, while the focus check compares against posts. An empty posts
        // gives null, so no card gets the requester.
        val post = items[index]
        // Only the first post takes the initial focus.
        val modifier = if (post == posts.firstOrNull()) Modifier.focusRequester(firstFocus) else Modifier
        // Keying remember on onOpen and post keeps one action per post across recompositions and
        // builds a new one when either changes.
        val onClick = remember(onOpen, post) { BlogPostOpenAction(onOpen, post) }
        PostCard(post, true, modifier, onClick)
    }
}
