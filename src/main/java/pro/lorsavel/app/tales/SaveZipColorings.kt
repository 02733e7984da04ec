/*
 * Saves all colorings as one zip archive at the given Uri, setting and clearing the saving and
 * status states the same way as the single-image save.
 */
package pro.lorsavel.app.tales

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun saveZipColorings(
    context: Context,
    destination: Uri,
    colors: List<String>,
    meta: TaleMeta,
    saving: MutableState<Boolean>,
    saveStatus: MutableState<String?>,
) {
    saving.value = true
    saveStatus.value = null
    try {
        saveTaleColorings(context, destination, colors, meta.id, archive = true)
        saveStatus.value = "Набор раскрасок сохранён"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        saveStatus.value = "Не удалось сохранить набор. Попробуй ещё раз."
    } finally {
        // Clears the flag after success, failure or cancellation alike.
        saving.value = false
    }
}
