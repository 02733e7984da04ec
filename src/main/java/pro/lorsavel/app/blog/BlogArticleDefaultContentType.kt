/*
 * Supplies a function object that ignores its argument and returns null.
 */
package pro.lorsavel.app.blog

// Yields no value for any item.
object BlogArticleDefaultContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
