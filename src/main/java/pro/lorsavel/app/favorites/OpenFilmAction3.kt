/*
 * Pairs a film with the open callback, so invoking the action opens that film.
 */
package pro.lorsavel.app.favorites

import pro.lorsavel.app.data.Film

internal class OpenFilmAction3(private val onOpenFilm: (Film) -> Unit,private val f: Film) : () -> Unit {
    override fun invoke() = onOpenFilm(f)
}
