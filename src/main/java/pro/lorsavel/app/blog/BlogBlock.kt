/*
 * Lists the kinds of block a parsed article is made of; because the interface is sealed, a when
 * over BlogBlock must handle all six cases.
 */
package pro.lorsavel.app.blog

import androidx.compose.ui.text.AnnotatedString

/** Один блок разобранной статьи. */
sealed interface BlogBlock {
    data class Heading(val text: AnnotatedString, val level: Int) : BlogBlock
    data class Paragraph(val text: AnnotatedString) : BlogBlock
    data class Bullet(val text: AnnotatedString, val marker: String) : BlogBlock
    /**
     * cite is kept apart from the styled quote text.
     */
    data class Quote(val text: AnnotatedString, val cite: String) : BlogBlock

    /** Картинка с подписью. */
    data class Picture(val url: String, val caption: String) : BlogBlock

    /** Горизонтальная черта-разделитель. */
    data object Divider : BlogBlock
}
