/*
 * A shared function object that ignores its argument and always returns null.
 */
package pro.lorsavel.app.favorites

// Gives every film the same (null) value.
object FavoritesNullFilmContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
