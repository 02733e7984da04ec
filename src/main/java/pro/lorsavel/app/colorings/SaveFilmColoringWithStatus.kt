/*
 * Saves one coloring sheet of a film to a destination document and reports progress through shared
 * states. The film's colorings are fetched again so the save uses the current access rights. Any
 * failure deletes the destination. Cancellation is rethrown, while other errors set an error
 * status and bump the refresh counter.
 */
package pro.lorsavel.app.colorings

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film

suspend fun saveFilmColoringWithStatus(
    film: Film,
    context: Context,
    destination: Uri,
    busy: MutableState<Boolean>,
    sheetId: String,
    status: MutableState<String?>,
    refresh: MutableIntState
) {
    busy.value = true
    try {
        val library = Api.service.filmColorings(film.id)
        val sheet = library.items.find { item ->
            item.id.equals(sheetId)
        }
        // A sheet that has vanished or can no longer be downloaded is routed through the catch
        // block as a failure.
        if (sheet == null || !sheet.canDownload) {
            throw IllegalArgumentException("Доступ к раскраске изменился. Обновите список.".toString())
        }
        saveFilmColoring(context, destination, sheet)
        status.value = "Раскраска сохранена"
    } catch (error: Exception) {
        // Remove the partially written document before reporting the failure
        withContext(NonCancellable + Dispatchers.IO) {
            // runCatching swallows a failed delete, so the original error is still handled.
            // NonCancellable lets the delete run even after cancellation.
            runCatching {
                DocumentsContract.deleteDocument(
                    context.contentResolver,
                    destination
                )
            }
        }
        // Rethrows cancellation after cleanup, without setting a status message.
        if (error is CancellationException) {
            throw error
        }
        status.value = "Не удалось сохранить раскраску. Проверьте доступ и подключение."
        refresh.intValue = refresh.intValue + 1
    } finally {
        // Runs even when cancellation is rethrown, so busy never stays true.
        busy.value = false
    }
}
