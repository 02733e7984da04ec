/*
 * Gives every item the same null content type, after the index lookup.
 */
package pro.lorsavel.app.phone

import pro.lorsavel.app.data.Film

internal class PhoneCatalogItemType(
  private val items: List<Film>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = items[index].let { null }
}
