/*
 * Binds one film to the open callback as a parameterless action.
 */
package pro.lorsavel.app.favorites

import pro.lorsavel.app.data.Film

internal class OpenFilmAction9(private val onOpenFilm: (Film) -> Unit,private val f: Film) : () -> Unit {
    override fun invoke() = onOpenFilm(f)
}
