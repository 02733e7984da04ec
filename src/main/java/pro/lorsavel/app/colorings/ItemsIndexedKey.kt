/*
 * Turns an (index, item) key function into an index-only lookup over items.
 */
package pro.lorsavel.app.colorings

class ItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
