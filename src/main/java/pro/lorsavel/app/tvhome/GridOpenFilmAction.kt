/*
 * Click action for a grid tile that hands its captured film to the open callback.
 */
package pro.lorsavel.app.tvhome

import pro.lorsavel.app.data.Film

/** onClick плитки сетки. Top-level. */
internal class GridOpenFilmAction(
    private val onOpenFilm: (Film) -> Unit,
    private val film: Film,
) : () -> Unit {
    override fun invoke() { onOpenFilm(film) }
}
