/*
 * Click action for a row tile that hands its captured film to the open callback.
 */
package pro.lorsavel.app.tvhome

import pro.lorsavel.app.data.Film

/** onClick плитки ряда. Top-level. */
internal class RowsOpenFilmAction(
    private val onOpenFilm: (Film) -> Unit,
    private val film: Film,
) : () -> Unit {
    override fun invoke() { onOpenFilm(film) }
}
