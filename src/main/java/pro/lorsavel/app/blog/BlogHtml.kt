/*
 * Turns blog post HTML into a flat list of BlogBlock items for display. parseBlogHtml scans the
 * top-level blocks with one alternation regex, picks the block kind by which capture group
 * matched, and passes inline text to inlineToAnnotated, which builds styled and linked
 * AnnotatedString runs. stripTags and decodeEntities give plain captions and fallback text. Text
 * outside the recognised block tags is dropped unless nothing matched at all.
 */
package pro.lorsavel.app.blog

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.beam

/**
 * Capture groups: 1 is the heading level and 2 its text (the backreference needs the same closing
 * level), 3 is a paragraph, 4 the list tag and 5 its body, 6 a blockquote body, 7 a figure body;
 * hr has no group. Lazy bodies end at the first matching closing tag.
 */
private val BLOCK_RE = Regex(
    "<h([234])>(.*?)</h\\1>|<p>(.*?)</p>|<(ul|ol)>(.*?)</\\4>|<blockquote>(.*?)</blockquote>|<hr[^>]*>|<figure[^>]*>(.*?)</figure>",
    setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
)
private val LI_RE = Regex("<li>(.*?)</li>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
/**
 * Only a double-quoted src counts, and the first img in the figure wins.
 */
private val IMG_SRC_RE = Regex("<img[^>]*src=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
private val FIGCAPTION_RE =
    Regex("<figcaption>(.*?)</figcaption>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
private val CITE_RE = Regex("<cite>(.*?)</cite>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
private val QUOTE_P_RE = Regex("<p>(.*?)</p>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

/** Залёгший в текст HTML превращаем в блоки в порядке документа. */
internal fun parseBlogHtml(html: String): List<BlogBlock> {
    val out = ArrayList<BlogBlock>()
    BLOCK_RE.findAll(html).forEach { m ->
        val whole = m.value
        // Exactly one alternative matches, so the first non-empty group picks the case. A block
        // with an empty body, such as <p></p>, falls through every branch and adds nothing.
        when {
            m.groupValues[1].isNotEmpty() ->
                out.add(BlogBlock.Heading(inlineToAnnotated(m.groupValues[2]), m.groupValues[1].toInt()))
            m.groupValues[3].isNotEmpty() ->
                out.add(BlogBlock.Paragraph(inlineToAnnotated(m.groupValues[3])))
            m.groupValues[4].isNotEmpty() -> {
                // Each li becomes its own Bullet: an ol numbers them from 1 ("1.", "2."), and a ul
                // marks them with a bullet.
                val ordered = m.groupValues[4].equals("ol", true)
                LI_RE.findAll(m.groupValues[5]).forEachIndexed { i, lm ->
                    out.add(
                        BlogBlock.Bullet(
                            inlineToAnnotated(lm.groupValues[1]),
                            if (ordered) "${i + 1}." else "•",
                        ),
                    )
                }
            }
            m.groupValues[6].isNotEmpty() -> {
                val inner = m.groupValues[6]
                // The quote text is the first inner p if there is one, otherwise the whole body.
                // The cite is taken from anywhere in the body and stripped to plain text.
                val text = QUOTE_P_RE.find(inner)?.groupValues?.get(1) ?: inner
                val cite = CITE_RE.find(inner)?.groupValues?.get(1).orEmpty()
                out.add(BlogBlock.Quote(inlineToAnnotated(text), stripTags(cite)))
            }
            // hr is self-closing and has no group, so it is recognised by the matched text itself.
            whole.startsWith("<hr", true) ->
                out.add(BlogBlock.Divider)
            m.groupValues[7].isNotEmpty() -> {
                val inner = m.groupValues[7]
                val src = IMG_SRC_RE.find(inner)?.groupValues?.get(1).orEmpty()
                val cite = FIGCAPTION_RE.find(inner)?.groupValues?.get(1).orEmpty()
                // A figure without an image src adds nothing, even if it has a caption.
                if (src.isNotBlank()) out.add(BlogBlock.Picture(src, stripTags(cite)))
            }
        }
    }
    // Fallback: HTML with none of the recognised blocks still shows, as one plain paragraph of its
    // tag-free text.
    if (out.isEmpty() && html.isNotBlank()) {
        out.add(BlogBlock.Paragraph(AnnotatedString(stripTags(html))))
    }
    return out
}

/** Встроенная разметка строки → AnnotatedString: b/strong жирным, i/em курсивом, a ссылкой, br переводом строки. */
private fun inlineToAnnotated(src: String): AnnotatedString = buildAnnotatedString {
    // Стек открытых стилей: позиция старта при открывающем теге.
    val boldStarts = ArrayDeque<Int>()
    val italicStarts = ArrayDeque<Int>()
    val linkStarts = ArrayDeque<Pair<Int, String>>()
    // br comes before b, or <br> would match as b with the attribute text "r".
    val tag = Regex("<(/?)(br|b|strong|i|em|a)([^>]*)>", RegexOption.IGNORE_CASE)
    var i = 0
    // Positions pushed and used for styles are lengths of the built text, not indexes in src,
    // because entities shrink when decoded. For "a&amp;<b>x</b>", bold spans 2..3.
    while (i < src.length) {
        val m = tag.find(src, i)
        if (m == null) {
            append(decodeEntities(src.substring(i))); break
        }
        append(decodeEntities(src.substring(i, m.range.first)))
        i = m.range.last + 1
        val closing = m.groupValues[1] == "/"
        when (m.groupValues[2].lowercase()) {
            "b", "strong" -> {
                // A closing tag with no opener is ignored, and an opener that is never closed
                // leaves its text unstyled. Nested pairs close innermost first.
                if (closing) boldStarts.removeLastOrNull()?.also {
                    addStyle(SpanStyle(fontWeight = FontWeight.Bold), it, length)
                } else boldStarts.addLast(length)
            }
            "i", "em" -> {
                if (closing) italicStarts.removeLastOrNull()?.also {
                    addStyle(SpanStyle(fontStyle = FontStyle.Italic), it, length)
                } else italicStarts.addLast(length)
            }
            "a" -> {
                if (closing) {
                    val linkStart = linkStarts.removeLastOrNull()
                    if (linkStart != null) {
                        val (start, href) = linkStart
                        // An a with a blank or missing href is still underlined but is not
                        // clickable.
                        if (href.isNotBlank()) {
                            addLink(
                                LinkAnnotation.Url(
                                    href,
                                    TextLinkStyles(
                                        style = SpanStyle(color = beam, textDecoration = TextDecoration.Underline),
                                        focusedStyle = SpanStyle(
                                            color = bg,
                                            fontWeight = FontWeight.Bold,
                                            background = beam,
                                            textDecoration = TextDecoration.None,
                                        ),
                                        hoveredStyle = SpanStyle(
                                            color = bg,
                                            background = beam,
                                            textDecoration = TextDecoration.None,
                                        ),
                                    ),
                                ),
                                start,
                                length,
                            )
                        } else {
                            addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, length)
                        }
                    }
                } else {
                    // The href is read from the tag's attributes, and only a double-quoted value
                    // counts.
                    val href = HREF_RE.find(m.groupValues[3])?.groupValues?.get(1).orEmpty()
                    linkStarts.addLast(length to href)
                }
            }
            "br" -> append("\n")
        }
    }
}

private val HREF_RE = Regex("href\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)

/** Снять разметку начисто (для подписей цитат и картинок и для запасного абзаца). */
private fun stripTags(s: String): String {
    // Tags are removed before entities are decoded, so escaped text like &lt;b&gt; stays visible.
    // decodeEntities replaces &amp; last, so &amp;lt; ends as the text &lt; rather than <.
    return decodeEntities(s.replace(Regex("<[^>]*>"), "")).trim()
}

/** Базовые HTML-сущности. */
private fun decodeEntities(s: String): String =
    s.replace("&nbsp;", " ")
        .replace("&laquo;", "«").replace("&raquo;", "»")
        .replace("&mdash;", "—").replace("&ndash;", "–")
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
        .replace("&gt;", ">").replace("&amp;", "&")
