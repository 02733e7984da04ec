/*
 * Turns a per-post content-type function into a lookup by index over a fixed list of posts.
 */
package pro.lorsavel.app.blog

import pro.lorsavel.app.data.BlogPost

// Maps an item index to the content type of the post at that index.
class BlogListContentType(
    private val contentType: (BlogPost) -> Any?,
    private val items: List<BlogPost>,
) : (Int) -> Any? {
    /**
     * A null result from contentType is passed back unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
