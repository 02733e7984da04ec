/*
 * Index-based content type lookup over a list of items.
 */
package pro.lorsavel.app.filmcard

// Тип содержимого не задан — всегда null.
class ItemContentTypeFunction(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * items[index] is read only to keep the bounds check, so an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
