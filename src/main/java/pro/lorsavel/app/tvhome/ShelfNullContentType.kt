/*
 * Default per-item function for shelf items; it returns null for every item.
 */
package pro.lorsavel.app.tvhome

/** Лямбда по умолчанию для items полки: всегда null. Top-level. */
object ShelfNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
