/*
 * Draws one favorites grid cell: the Film at index in items goes to FilmTile with an open callback
 * and a remove callback. Both callbacks are kept across recompositions in a fixed order, open
 * first and then remove, matching the order in which rememberedValue hands back stored slots. The
 * remove callback captures the shared favIdsDelegate and filmsDelegate state together with rmScope
 * and rmCtx. The cell is skipped when scope and index arrive unchanged.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.ui.FilmTile

class FavoritesGridItem25(
    private val items: List<Any?>,
    private val onOpenFilm: (Film) -> Unit,
    private val rmScope: CoroutineScope,
    private val rmCtx: Context,
    private val isTv: Boolean,
    private val favIdsDelegate: MutableState<Any?>,
    private val filmsDelegate: MutableState<Any?>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Change flags for the item scope and index, as Compose tracks them
        var dirty: Int = changed
        // If the caller left scope's bits at zero, the composer decides: 0x4 for changed, 0x2 for
        // unchanged.
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        // The index gets the same treatment in bits 0x30.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Example: changed 0 with scope and index both unchanged gives dirty 0x12. Masked with
        // 0x93 that is still 0x12, not 0x92, so the cell runs.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            // Throws if index is out of range or the entry is not a Film.
            val film = items.get(index) as Film
            composer.startReplaceGroup(1394128055)
            sourceInformation(
                composer,
                "CN(film)*330@18314L20,330@18347L19,330@18289L91:FavoritesScreen.kt#1mm09n"
            )
            sourceInformationMarkerStart(composer, -647763470, "CC(remember):FavoritesScreen.kt#9igjgp")
            val openChanged = composer.changed(onOpenFilm) or composer.changedInstance(film)
            var rememberedOpen = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on the first pass. Otherwise a new
            // callback is made only when onOpenFilm or film changed, so FilmTile keeps the same
            // instance.
            if (openChanged || rememberedOpen === Composer.Empty) {
                rememberedOpen = openFilmAction(onOpenFilm, film)
                composer.updateRememberedValue(rememberedOpen)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen: () -> Unit = rememberedOpen as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -647762415, "CC(remember):FavoritesScreen.kt#9igjgp")
            // Only rmScope, rmCtx and film are compared here. The two state holders are not part
            // of the test, so a stored callback keeps the holders it was created with.
            val removeChanged = composer.changedInstance(rmScope) or composer.changedInstance(rmCtx) or
                composer.changedInstance(film)
            var rememberedRemove = composer.rememberedValue()
            if (removeChanged || rememberedRemove === Composer.Empty) {
                rememberedRemove = removeFavoriteAction(
                    film,
                    rmScope,
                    favIdsDelegate,
                    rmCtx,
                    filmsDelegate
                )
                composer.updateRememberedValue(rememberedRemove)
            }
            @Suppress("UNCHECKED_CAST")
            val onRemove: () -> Unit = rememberedRemove as () -> Unit
            sourceInformationMarkerEnd(composer)
            FilmTile(
                film,
                onOpen,
                null,
                onRemove,
                isTv,
                false,
                false,
                composer,
                24576,
                100
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reuses the earlier output without rebuilding callbacks or calling FilmTile.
            composer.skipToGroupEnd()
        }
    }
}
