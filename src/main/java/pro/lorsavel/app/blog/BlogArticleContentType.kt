/*
 * Turns a per-block content-type function into a lookup by index over a fixed list of blocks.
 */
package pro.lorsavel.app.blog

// Maps an item index to the content type of the block at that index.
class BlogArticleContentType(
    private val contentType: (BlogBlock) -> Any?,
    private val items: List<BlogBlock>,
) : (Int) -> Any? {
    /**
     * A null result from contentType is passed back unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
