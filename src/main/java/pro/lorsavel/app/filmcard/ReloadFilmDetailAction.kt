/*
 * Refetches the film's detail into shared state. A failed request keeps the previous detail
 * instead of replacing it with null.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.FilmDetail

class ReloadFilmDetailAction(
    private val film: Film,
    private val detailState: MutableState<FilmDetail?>,
) {
    suspend operator fun invoke() {
        detailState.value = runCatching { Api.service.filmDetail(film.id) }.getOrNull() ?: detailState.value
    }
}
