/*
 * Maps a row index to a key by applying the key function to the item at that index.
 */
package pro.lorsavel.app.tvhome

/** key в items rowsSection. Top-level. */
class RowsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
