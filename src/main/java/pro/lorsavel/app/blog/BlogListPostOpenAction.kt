/*
 * Zero-argument callback that passes its stored post to onOpen, so a click handler needs no
 * parameters.
 */
package pro.lorsavel.app.blog

import pro.lorsavel.app.data.BlogPost

// Opens the given post.
internal class BlogListPostOpenAction(
    private val onOpen: (BlogPost) -> Unit,
    private val post: BlogPost,
) : () -> Unit {
    override fun invoke() {
        onOpen(post)
    }
}
