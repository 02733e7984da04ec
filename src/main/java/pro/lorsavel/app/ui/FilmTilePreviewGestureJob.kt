/*
 * Suspends until a permit is free, so swipe-driven preparation counts against the tile limit.
 * withPermit releases the permit even when preparation throws or is cancelled.
 */
package pro.lorsavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.withPermit
import pro.lorsavel.app.data.Film

/**
 * Жест листания в строке фильма: готовит превью под тем же
 * [catalogPreviewWarmSlots], что и обычная плитка.
 */
internal suspend fun filmTilePreviewGestureJob(
    film: Film,
    context: Context,
    previewNumbers: MutableState<Map<String, Int>>,
    preview: MutableState<List<String>>,
): List<String> = catalogPreviewWarmSlots.withPermit {
    preparePreview(film, context, previewNumbers, preview)
}
