/*
 * Turns a per-film content-type function into an index lookup through items[index].
 */
package pro.lorsavel.app.favorites

class FavoritesContentTypeOfFilm<T>(val contentType: (item: T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
