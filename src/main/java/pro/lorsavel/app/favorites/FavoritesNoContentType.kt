/*
 * Ignores its argument and always returns null, for any item.
 */
package pro.lorsavel.app.favorites

object FavoritesNoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
