/*
 * Stateless helpers: resume prefers the saved current scene over meta.start, and plainText strips
 * only exact lowercase b and i opening and closing tags, so "Go" survives unchanged.
 */
package pro.lorsavel.app.tales

object TaleRules {
    /** The scene index a tale should open at: the saved current scene if there is one,
     *  else the tale's start. */
    fun resume(meta: TaleMeta): Int = meta.progress.cur ?: meta.start

    /** A scene label with its inline `<b>…</b>` / `<i>…</i>` tags stripped. */
    fun plainText(text: String): String =
        text.replace(Regex("</?[ib]>"), "")
}
