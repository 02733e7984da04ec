/*
 * Runs preparePreview for a film tile while holding a permit from catalogPreviewWarmSlots, so it
 * waits behind other holders of that semaphore and returns the resulting list.
 */
package pro.lorsavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.withPermit
import pro.lorsavel.app.data.Film

internal suspend fun filmTileJob(
    film: Film,
    context: Context,
    previewNumbers: MutableState<Map<String, Int>>,
    preview: MutableState<List<String>>,
): List<String> = catalogPreviewWarmSlots.withPermit {
    preparePreview(film, context, previewNumbers, preview)
}
