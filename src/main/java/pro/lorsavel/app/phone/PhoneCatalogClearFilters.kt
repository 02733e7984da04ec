/*
 * Wraps a CatalogViewModel as a no-argument function that calls clearFilters when invoked.
 */
package pro.lorsavel.app.phone

import pro.lorsavel.app.CatalogViewModel

internal class PhoneCatalogClearFilters(
  private val viewModel: CatalogViewModel,
) : () -> Unit {
  override fun invoke(): Unit = viewModel.clearFilters()
}
