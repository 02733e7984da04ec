/*
 * Gives every index a null content type, after bounds-checking it against items.
 */
package pro.lorsavel.app.colorings

class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
