/*
 * Click action that hands its captured film to the open callback.
 */
package pro.lorsavel.app.tvhome

import pro.lorsavel.app.data.Film

/** onClick плитки полки. Top-level. */
internal class ShelfOpenFilmAction(
    private val onOpenFilm: (Film) -> Unit,
    private val film: Film,
) : () -> Unit {
    override fun invoke() { onOpenFilm(film) }
}
