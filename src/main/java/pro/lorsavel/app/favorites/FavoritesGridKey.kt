/*
 * Turns an index into a key: fetches items[index] and hands it to key.
 */
package pro.lorsavel.app.favorites

class FavoritesGridKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
