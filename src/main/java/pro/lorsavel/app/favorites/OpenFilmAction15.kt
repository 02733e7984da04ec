/*
 * Wraps a film and callback so that calling it with no arguments opens that film.
 */
package pro.lorsavel.app.favorites

import pro.lorsavel.app.data.Film

internal class OpenFilmAction15(private val onOpenFilm: (Film) -> Unit,private val f: Film) : () -> Unit {
    override fun invoke() = onOpenFilm(f)
}
