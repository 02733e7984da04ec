/*
 * Ignores its argument, so every item receives the same null type.
 */
package pro.lorsavel.app.favorites

// Default content type for lazy list items: always null
object FavoritesItemsDefault : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
