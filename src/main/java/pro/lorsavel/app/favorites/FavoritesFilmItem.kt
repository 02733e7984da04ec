/*
 * Draws one film in the favorites grid. The grid calls an instance with an index, and it shows
 * that film's tile with an open action and a remove action. The remove action gets rmScope, rmCtx
 * and both shared states, favIds and films.
 */
package pro.lorsavel.app.favorites

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import pro.lorsavel.app.data.Film
import pro.lorsavel.app.ui.FilmTile

class FavoritesFilmItem(
    private val items: List<Film>,
    private val onOpenFilm: (Film) -> Unit,
    private val rmScope: CoroutineScope,
    private val rmCtx: Context,
    private val isTv: Boolean,
    private val favIds: MutableState<Set<String>>,
    private val films: MutableState<List<Film>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val film = items[index]
        FilmTile(
            film,
            remember(onOpenFilm, film) { filmOpenAction(onOpenFilm, film) },
            null,
            remember(rmScope, rmCtx, film) { RemoveFavoriteAction(film, rmScope, favIds, rmCtx, films) },
            isTv
        )
    }
}

private fun filmOpenAction(onOpenFilm: (Film) -> Unit, film: Film): () -> Unit = { onOpenFilm(film) }
