/*
 * Maps a grid index to a key by passing both the index and the item to the key function.
 */
package pro.lorsavel.app.tvhome

/** key в itemsIndexed сетки (gridSection). Top-level. */
class GridItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
