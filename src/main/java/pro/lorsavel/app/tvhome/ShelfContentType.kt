/*
 * Maps a lazy-list index to a content type by applying the function to that item.
 */
package pro.lorsavel.app.tvhome

/** contentType в items полки. Top-level. */
class ShelfContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
