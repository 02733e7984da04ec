/*
 * Turns an OCR reading into caption text, optionally joining its lines with single spaces.
 */
package pro.lorsavel.app.reader

// OCR readings arrive with the recognizer's own line breaks. Flattening them runs only when
// requested. CR and CRLF count as one line break. Vertical tab is not a line break and survives
// on its own. U+0085/U+2028/U+2029 are not `\s` here, but they are line breaks to a reader and
// are flattened the same way.
private val ocrLineBreaks = Regex("[\\s\\u00A0\\u0085\\u2028\\u2029]*[\\r\\n\\u0085\\u2028\\u2029][\\s\\u00A0\\u0085\\u2028\\u2029]*")

/**
 * Example: "one \r\n\n two " becomes "one two"; each whole break run collapses to one space, then
 * trim drops edge whitespace.
 */
fun readerCaption(text: String, flattenOcrLineBreaks: Boolean): String =
    if (flattenOcrLineBreaks) text.replace(ocrLineBreaks, " ").trim() else text
