/*
 * Draws one shelf slot in a lazy row. It skips the slot when the change bits allow, or else casts
 * the item to Film. It keeps a remembered click action and draws a fixed-width Tile at the shelf
 * cover height.
 */
package pro.lorsavel.app.tvhome

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import pro.lorsavel.app.data.Film

/** itemContent полки: плитка Tile фильма. Top-level. */
class ShelfItemContent(
    private val items: List<Any?>,
    private val onOpenFilm: (Film) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var bits = changed
        // When the caller sent no bits for scope, the composer's comparison fills them in, 4 if
        // changed and 2 if not; index does the same with 32 or 16.
        if ((changed and 6) == 0) bits = bits or if (composer.changed(scope)) 4 else 2
        if ((changed and 48) == 0) bits = bits or if (composer.changed(index)) 32 else 16
        // With changed set to 0 and nothing new, bits is 18, and 18 masked by 147 is 18, not 146,
        // so the body runs.
        if (composer.shouldExecute((bits and 147) != 146, bits and 1)) {
            if (isTraceInProgress()) traceEventStart(802480018, bits, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            // The cast throws if an item that is not a Film reaches this slot.
            val film = items[index] as Film
            composer.startReplaceGroup(1636266545)
            sourceInformation(composer, "CN(film)*1003@44624L20,1002@44485L159:TvHomeScreen.kt#xau5p9")
            val modifier = Modifier.width(SHELF_TILE_WIDTH)
            val h = SHELF_COVER_HEIGHT
            // remember(onOpenFilm, film) { ShelfOpenFilmAction(onOpenFilm, film) }
            sourceInformationMarkerStart(composer, -1748328217, "CC(remember):TvHomeScreen.kt#9igjgp")
            val invalid = composer.changed(onOpenFilm) or composer.changedInstance(film)
            var remembered = composer.rememberedValue()
            // The action is rebuilt on first composition or when the callback or film changes, so
            // a click always opens the current film.
            if (invalid || remembered === Composer.Empty) {
                remembered = ShelfOpenFilmAction(onOpenFilm, film)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            Tile(film, modifier, h, 3, onClick, composer, 3504, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
