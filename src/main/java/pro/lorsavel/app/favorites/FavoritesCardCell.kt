/*
 * Draws one cell of a favorites grid: invoke takes the entry at index from items, treats it as a
 * Film and shows it through FavoriteCard with an open callback and a remove callback. The remove
 * callback is built from rmScope, rmCtx and the shared holders favIds and films,
 * and kept across recompositions.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Film

class FavoritesCardCell(
    private val items: List<Any?>,
    private val onOpenFilm: (Film) -> Unit,
    private val rmScope: CoroutineScope,
    private val rmCtx: Context,
    private val isTv: Boolean,
    private val favIds: MutableState<Set<String>>,
    private val films: MutableState<List<Film>>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val film = items[index] as Film
        val onRemove = remember(rmScope, rmCtx, film) { RemoveFavoriteAction(film, rmScope, favIds, rmCtx, films) }
        FavoriteCard(film = film, isTv = isTv, onOpenFilm = onOpenFilm, onRemove = onRemove)
    }
}
