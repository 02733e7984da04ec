/*
 * Draws one cell of a favorites grid: invoke takes the entry at index from items, treats it as a
 * Film and shows it through FilmTile with an open callback and a remove callback. Both callbacks
 * are stored in the composer between passes. The open callback is stored first and the remove
 * callback second, and that order must not change because each rememberedValue call reads the next
 * stored slot. The remove callback is built from rmScope, rmCtx and the shared holders
 * favIdsDelegate and filmsDelegate.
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

class FavoritesGridItem20(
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
        // Zero in these two bits means the caller gave no verdict on scope, so the composer
        // compares it itself: 0x4 if it changed, 0x2 if not.
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        // Same test for index in bits 0x30: 0x20 marks it changed, 0x10 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body runs unless dirty masked with 0x93 equals 0x92. With changed 0 and both
        // arguments unchanged, dirty is 0x12, the mask leaves 0x12, and the body still runs.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            // get throws for an index outside items, and the cast throws if that entry is not a
            // Film.
            val film = items.get(index) as Film
            composer.startReplaceGroup(387446808)
            sourceInformation(
                composer,
                "CN(film)*322@17690L20,322@17723L19,322@17665L91:FavoritesScreen.kt#1mm09n"
            )
            sourceInformationMarkerStart(composer, -1095879055, "CC(remember):FavoritesScreen.kt#9igjgp")
            // Plain or rather than || makes every changed call run, since each one records its
            // argument in the composer.
            val openChanged = composer.changed(onOpenFilm) or composer.changedInstance(film)
            var rememberedOpen = composer.rememberedValue()
            if (openChanged || rememberedOpen === Composer.Empty) {
                rememberedOpen = openFilmAction(onOpenFilm, film)
                composer.updateRememberedValue(rememberedOpen)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen: () -> Unit = rememberedOpen as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1095878000, "CC(remember):FavoritesScreen.kt#9igjgp")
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
            // When the cell is skipped, neither callback is rebuilt and FilmTile is not called.
            composer.skipToGroupEnd()
        }
    }
}
