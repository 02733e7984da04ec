/*
 * Saves the one coloring picked by the selected index to a chosen Uri as a single non-zip file,
 * keeping the saving flag and status message in Compose state around the write.
 */
package pro.lorsavel.app.tales

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun saveImageColoring(
    context: Context,
    destination: Uri,
    colors: List<String>,
    meta: TaleMeta,
    saving: MutableState<Boolean>,
    saveStatus: MutableState<String?>,
    selected: MutableIntState,
) {
    saving.value = true
    saveStatus.value = null
    try {
        // An index outside colors throws here and is reported as a failed save.
        val coloring = colors[selected.intValue]
        saveTaleColorings(context, destination, listOf(coloring), meta.id, archive = false)
        saveStatus.value = "Раскраска сохранена"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        saveStatus.value = "Не удалось сохранить раскраску. Попробуй ещё раз."
    } finally {
        saving.value = false
    }
}
