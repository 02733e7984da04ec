/*
 * A shared function object that ignores its argument and returns null.
 */
package pro.lorsavel.app.favorites

// Gives every item the same (null) value.
object FavoritesNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
