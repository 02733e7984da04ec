/*
 * Draws one shelf slot in a lazy row: the film at the index as a fixed-width Tile at the shelf
 * cover height, with a remembered click action.
 */
package pro.lorsavel.app.tvhome

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import pro.lorsavel.app.data.Film

/** itemContent полки: плитка Tile фильма. Top-level. */
class ShelfItemContent(
    private val items: List<Any?>,
    private val onOpenFilm: (Film) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if an item that is not a Film reaches this slot.
        val film = items[index] as Film
        // The action is rebuilt when the callback or film changes, so a click always opens the
        // current film.
        val onClick = remember(onOpenFilm, film) { ShelfOpenFilmAction(onOpenFilm, film) }
        Tile(film, Modifier.width(SHELF_TILE_WIDTH), SHELF_COVER_HEIGHT, 3, onClick)
    }
}
