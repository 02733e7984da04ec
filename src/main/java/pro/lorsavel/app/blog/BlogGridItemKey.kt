/*
 * Turns a per-post key function into a lookup by index over a fixed list of posts.
 */
package pro.lorsavel.app.blog

import pro.lorsavel.app.data.BlogPost

// Maps an item index to the key of the post at that index.
class BlogGridItemKey(
    private val key: (BlogPost) -> Any,
    private val items: List<BlogPost>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
