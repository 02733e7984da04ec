/*
 * Default key function for row items; it returns null for every item.
 */
package pro.lorsavel.app.tvhome

/** Лямбда по умолчанию для items в rowsSection: всегда null. Top-level. */
object RowsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
