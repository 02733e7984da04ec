/*
 * Draws one favorites grid cell: the Film at index in items goes to FavoriteCard with an open
 * callback and a remove callback. The remove callback is kept across recompositions and captures
 * the shared favIds and films state together with rmScope and rmCtx.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Film

class FavoritesVideoCell(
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
