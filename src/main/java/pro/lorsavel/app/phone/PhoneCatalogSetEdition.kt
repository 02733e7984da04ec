/*
 * Adapts a CatalogViewModel into a function value that forwards each edition string to setEdition.
 */
package pro.lorsavel.app.phone

import pro.lorsavel.app.CatalogViewModel

internal class PhoneCatalogSetEdition(
  private val viewModel: CatalogViewModel,
) : (String) -> Unit {
  override fun invoke(edition: String): Unit = viewModel.setEdition(edition)
}
