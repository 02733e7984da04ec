/*
 * Draws one favorites grid cell from the Film at index in items, giving FilmTile an open callback
 * and, only when favIdsDelegate's current Set contains film.id, a remove callback. The open
 * callback is always stored. The remove callback lives in a group of its own that exists only in
 * the favorite branch; the other branch opens an empty group. favIdsDelegate.value must hold a
 * Set, or the cast throws. Reading that value during the pass ties this cell to favIdsDelegate,
 * and removeFavoriteAction receives the same holder along with filmsDelegate.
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

class FavoritesGridItem5(
    private val items: List<Any?>,
    private val onOpenFilm: (Film) -> Unit,
    private val favIdsDelegate: MutableState<Any?>,
    private val rmScope: CoroutineScope,
    private val rmCtx: Context,
    private val isTv: Boolean,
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
        // With no verdict from the caller on scope, the composer compares it and sets 0x4 if
        // changed or 0x2 if the same.
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        // The same rule applies to index in bits 0x30, with 0x20 for changed and 0x10 for the
        // same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body is skipped only when dirty masked with 0x93 equals 0x92. With changed 0 and
        // nothing changed, dirty is 0x12, which still runs.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            // An index outside items, or an entry that is not a Film, throws here.
            val film = items.get(index) as Film
            composer.startReplaceGroup(1637901096)
            sourceInformation(
                composer,
                "CN(film)*279@14433L20,279@14408L132:FavoritesScreen.kt#1mm09n"
            )
            sourceInformationMarkerStart(composer, -85710536, "CC(remember):FavoritesScreen.kt#9igjgp")
            // Using or keeps both comparisons running, so each records its argument every pass.
            val openChanged = composer.changed(onOpenFilm) or composer.changedInstance(film)
            var rememberedOpen = composer.rememberedValue()
            if (openChanged || rememberedOpen === Composer.Empty) {
                rememberedOpen = openFilmAction(onOpenFilm, film)
                composer.updateRememberedValue(rememberedOpen)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen: () -> Unit = rememberedOpen as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Only films that are still favorites get a remove action
            val onRemove: (() -> Unit)? =
                @Suppress("UNCHECKED_CAST")
                if ((favIdsDelegate.value as kotlin.collections.Set<Any?>).contains(film.id)) {
                    // Each branch opens a group with its own key. When film.id leaves the Set,
                    // this group and its stored remove callback are dropped, so that slot is never
                    // read as something else.
                    composer.startReplaceGroup(1638003147)
                    sourceInformation(composer, "279@14496L19")
                    sourceInformationMarkerStart(composer, -85708521, "CC(remember):FavoritesScreen.kt#9igjgp")
                    // The remove callback is rebuilt only when rmScope, rmCtx or the film instance
                    // changes.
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
                    val onRemove2: () -> Unit = rememberedRemove as () -> Unit
                    sourceInformationMarkerEnd(composer)
                    composer.endReplaceGroup()
                    onRemove2
                } else {
                    // This empty group gives the non-favorite branch a group of its own, separate
                    // from the favorite one.
                    composer.startReplaceGroup(1638028473)
                    composer.endReplaceGroup()
                    null
                }
            // onRemove is null for a film whose id is not in favIdsDelegate's Set.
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
            // An unchanged cell keeps its old output, and the Set is not read again.
            composer.skipToGroupEnd()
        }
    }
}
