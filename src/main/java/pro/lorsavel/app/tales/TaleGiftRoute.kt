/*
 * Turns a raw link, relative or absolute, into a ten-hex-digit film id, returning null for any
 * other host or shape, including unparsable input.
 */
package pro.lorsavel.app.tales

import java.net.URI

/** Extract a watch id only from a clean https link to a /d/... page of the site; null otherwise. */
fun taleGiftFilmId(raw: String): String? = runCatching {
    // Relative input like "/d/x" resolves onto the site, while absolute links keep their own host.
    val uri = URI("https://filmstrip.example").resolve(raw)
    if (uri.scheme != "https" || uri.host != "filmstrip.example" || uri.userInfo != null || uri.port != -1) return@runCatching null
    // "/d/old-cat-0123456789/" yields "0123456789"; query and fragment are ignored.
    Regex("""/d/(?:[a-z0-9]+-)*([a-f0-9]{10})/?""").matchEntire(uri.rawPath)?.groupValues?.get(1)
}.getOrNull()
