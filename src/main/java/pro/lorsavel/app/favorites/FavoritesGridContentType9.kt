/*
 * Looks up items[index] and returns whatever contentType produces for that item.
 */
package pro.lorsavel.app.favorites

class FavoritesGridContentType9(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
