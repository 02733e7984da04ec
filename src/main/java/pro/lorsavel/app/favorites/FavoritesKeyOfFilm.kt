/*
 * Turns a per-film key function into an index lookup through items[index].
 */
package pro.lorsavel.app.favorites

class FavoritesKeyOfFilm<T>(val key: (item: T) -> Any, val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
