/*
 * Downloads a coloring sheet's file through the API and writes it into a document the user chose.
 * withColoringMedia fetches the checked path on the IO dispatcher and passes the body stream to a
 * callback. saveFilmColoring copies that stream into the destination and deletes the document on
 * any failure.
 */
package pro.lorsavel.app.colorings

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import pro.lorsavel.app.data.Api
import retrofit2.HttpException

/**
 * The body and its stream are closed when consume finishes or throws, so consume must not keep the
 * stream.
 */
suspend fun <T> withColoringMedia(url: String, consume: suspend (InputStream) -> T): T =
    withContext(Dispatchers.IO) {
        val response = Api.service.coloringMedia(coloringMediaPath(url))
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            throw HttpException(response)
        }
        requireNotNull(response.body()).use { body -> body.byteStream().use { stream -> consume(stream) } }
    }

suspend fun saveFilmColoring(context: Context, destination: Uri, sheet: ColoringSheet) {
    try {
        require(sheet.canDownload) { "Раскраска доступна по подписке" }
        val url = requireNotNull(sheet.download)
        withColoringMedia(url) { input ->
            requireNotNull(context.contentResolver.openOutputStream(destination, "w")).use { stream ->
                val buffer = ByteArray(16384)
                while (true) {
                    // Checked before every 16 KB read, so a cancelled copy stops between chunks.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    stream.write(buffer, 0, read)
                }
            }
        }
    } catch (error: Exception) {
        // Remove the partially written document before rethrowing
        withContext(NonCancellable + Dispatchers.IO) {
            // This runs even when cancellation caused the failure, and a failed delete is ignored
            // so the original error is rethrown.
            runCatching { DocumentsContract.deleteDocument(context.contentResolver, destination) }
        }
        throw error
    }
}
