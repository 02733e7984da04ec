/*
 * Turns a per-block key function into a lookup by index over a fixed list of blocks.
 */
package pro.lorsavel.app.blog

// Maps an item index to the key of the block at that index.
class BlogArticleItemKey(
    private val key: (BlogBlock) -> Any,
    private val items: List<BlogBlock>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
