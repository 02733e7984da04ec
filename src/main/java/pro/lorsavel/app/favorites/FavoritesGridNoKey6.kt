/*
 * Returns null for every item, so this function never yields a key.
 */
package pro.lorsavel.app.favorites

object FavoritesGridNoKey6 : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
