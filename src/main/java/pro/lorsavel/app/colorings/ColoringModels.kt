/*
 * Checks coloring media URLs and builds a one-based range label for the visible items.
 */
package pro.lorsavel.app.colorings

import java.net.URI

// Accepts only same-host coloring media paths and returns them relative to the API root
fun coloringMediaPath(url: String): String {
    val base = URI("https://media.example/")
    val resolved = base.resolve(url)
    require(resolved.scheme == base.scheme && resolved.host == base.host && resolved.port == -1 && resolved.userInfo == null && resolved.fragment == null)
    require(Regex("/api/films/[a-zA-Z0-9_-]+/colorings/[a-f0-9]{32}/(preview|download)").matches(resolved.path))
    // Equal raw and decoded paths mean there are no percent-escapes, so the returned path is
    // exactly what the regex checked.
    require(resolved.rawPath == resolved.path && resolved.query == null)
    return resolved.rawPath.removePrefix("/")
}

fun coloringRange(visible: List<Int>, total: Int): String {
    // Indices outside the range are dropped, so [2, 5] with total 10 gives "3–6 из 10".
    val first = visible.filter { it in 0 until total }.ifEmpty { return "0 из $total" }
    return "${first.min() + 1}–${first.max() + 1} из $total"
}
