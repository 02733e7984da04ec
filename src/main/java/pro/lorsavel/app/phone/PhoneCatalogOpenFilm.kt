/*
 * Binds one Film to an open callback, giving a no-argument action that passes that film.
 */
package pro.lorsavel.app.phone

import pro.lorsavel.app.data.Film

internal class PhoneCatalogOpenFilm(
  private val onOpenFilm: (Film) -> Unit,
  private val film: Film,
) : () -> Unit {
  override fun invoke(): Unit = onOpenFilm(film)
}
