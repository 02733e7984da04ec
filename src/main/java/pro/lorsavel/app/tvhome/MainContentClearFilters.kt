/*
 * Callable wrapper that resets the catalog filters through the view model.
 */
package pro.lorsavel.app.tvhome

import pro.lorsavel.app.CatalogViewModel

/** Ссылка vm::clearFilters в MainContent: сброс фильтров каталога. Top-level. */
internal class MainContentClearFilters(private val vm: CatalogViewModel) : () -> Unit {
    override fun invoke() { vm.clearFilters() }
}
