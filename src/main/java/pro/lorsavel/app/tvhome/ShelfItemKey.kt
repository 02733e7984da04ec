/*
 * Maps a lazy-list index to a key by applying the key function to that item.
 */
package pro.lorsavel.app.tvhome

/** key в items полки. Top-level. */
class ShelfItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
