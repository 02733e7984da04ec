/*
 * Adapts a key function of index and film to take only the index, reading the film from
 * items[index].
 */
package pro.lorsavel.app.phone

import pro.lorsavel.app.data.Film

internal class PhoneCatalogItemKey(
  private val key: (index: Int, film: Film) -> Any,
  private val items: List<Film>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
