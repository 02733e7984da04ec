/*
 * Draws one favorites grid cell from the Film at index in items through FavoriteCard, with an open
 * callback and, only when favIds's current Set contains film.id, a remove callback. Reading
 * that Set during the pass ties this cell to favIds, and RemoveFavoriteAction receives the
 * same holder along with films.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Film

class FavoritesVoicedCell(
    private val items: List<Any?>,
    private val onOpenFilm: (Film) -> Unit,
    private val favIds: MutableState<Set<String>>,
    private val rmScope: CoroutineScope,
    private val rmCtx: Context,
    private val isTv: Boolean,
    private val films: MutableState<List<Film>>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items, or an entry that is not a Film, throws here.
        val film = items[index] as Film
        // Only films that are still favorites get a remove action: toggling a film that is not
        // one would add it instead.
        val onRemove: (() -> Unit)? = if (film.id in favIds.value) {
            remember(rmScope, rmCtx, film) { RemoveFavoriteAction(film, rmScope, favIds, rmCtx, films) }
        } else null
        FavoriteCard(film = film, isTv = isTv, onOpenFilm = onOpenFilm, onRemove = onRemove)
    }
}
