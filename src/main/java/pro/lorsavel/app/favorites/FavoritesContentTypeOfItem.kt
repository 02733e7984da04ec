/*
 * Turns a per-item content-type function into an index lookup through items[index].
 */
package pro.lorsavel.app.favorites

class FavoritesContentTypeOfItem<T>(val contentType: (item: T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
