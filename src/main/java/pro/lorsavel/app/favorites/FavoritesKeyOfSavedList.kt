/*
 * Turns a per-item key function into an index lookup for a saved list.
 */
package pro.lorsavel.app.favorites

class FavoritesKeyOfSavedList<T>(val key: (item: T) -> Any, val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
