/*
 * Maps an index to a content type: reads items[index], then calls contentType on it.
 */
package pro.lorsavel.app.favorites

class FavoritesGridContentType24(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
