/*
 * Downloads each coloring image over HTTP and writes it into a document the user picked. With
 * archive set, each image becomes a numbered JPEG entry in a zip. Otherwise the image bytes are
 * written one after another into the same document. Relative paths are resolved by taleMediaUrl.
 * On any failure, including cancellation, the partial document is deleted and the error is
 * rethrown.
 */
package pro.lorsavel.app.tales

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import pro.lorsavel.app.data.Api

suspend fun saveTaleColorings(
    context: Context,
    destination: Uri,
    urls: List<String>,
    taleId: String,
    archive: Boolean,
): Unit = withContext(Dispatchers.IO) {
    require(urls.isNotEmpty())
    // Anything other than ASCII letters, digits, underscore or hyphen becomes an underscore, so "a
    // b/1" yields entry names like "a_b_1-raskraska-1.jpg".
    val safeId = taleId.replace(Regex("[^a-zA-Z0-9_-]"), "_")
    try {
        requireNotNull(context.contentResolver.openOutputStream(destination, "w")).use { raw ->
            val zip = if (archive) ZipOutputStream(raw) else null
            try {
                urls.forEachIndexed { idx, relative ->
                    currentCoroutineContext().ensureActive()
                    val conn = URL(taleMediaUrl(relative)).openConnection() as HttpURLConnection
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 30_000
                    try {
                        // Any status except 200, redirects included, aborts the whole save.
                        check(conn.responseCode == 200) { "Media download failed" }
                        zip?.putNextEntry(ZipEntry("$safeId-raskraska-${idx + 1}.jpg"))
                        conn.inputStream.use { input ->
                            val buffer = ByteArray(16 * 1024)
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val size = input.read(buffer)
                                if (size < 0) break
                                (zip ?: raw).write(buffer, 0, size)
                            }
                        }
                        zip?.closeEntry()
                    } finally {
                        conn.disconnect()
                    }
                }
            } finally {
                // Closing the zip writes its central directory, so it runs even after errors.
                zip?.close()
            }
        }
    } catch (e: Exception) {
        // Remove the partially written file before passing the error on
        runCatching { DocumentsContract.deleteDocument(context.contentResolver, destination) }
        throw e
    }
}

fun taleMediaUrl(url: String): String =
    URI(Api.host("https://tales.example/")).resolve(url).toString()
