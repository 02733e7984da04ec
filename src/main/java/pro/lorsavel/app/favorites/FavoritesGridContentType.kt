/*
 * Gives the content type for an index by applying contentType to items[index].
 */
package pro.lorsavel.app.favorites

class FavoritesGridContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
