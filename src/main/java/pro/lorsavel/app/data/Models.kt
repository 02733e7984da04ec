package pro.lorsavel.app.data

/**
 * Absolute (http…) and file: paths are returned unchanged; any other path is
 * appended to the site origin.
 */
fun coverUrl(path: String): String =
    if (path.startsWith("http") || path.startsWith("file:")) path
    else Api.host("https://covers.example/").trimEnd('/') + path
