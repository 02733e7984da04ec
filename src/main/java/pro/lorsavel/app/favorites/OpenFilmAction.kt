/*
 * Binds one film to the open callback as a no-argument function that calls the callback with that
 * film.
 */
package pro.lorsavel.app.favorites

import pro.lorsavel.app.data.Film

internal class OpenFilmAction(
    private val onOpenFilm: (Film) -> Unit,
    private val film: Film
) : () -> Unit {
    override fun invoke() {
        // Открыть выбранный фильм.
        onOpenFilm(film)
    }
}
