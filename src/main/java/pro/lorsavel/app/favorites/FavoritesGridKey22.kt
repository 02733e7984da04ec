/*
 * Maps an index to the key of items[index]; get throws if the index is out of range.
 */
package pro.lorsavel.app.favorites

class FavoritesGridKey22(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
