/*
 * Callable that asks the view model to load more items for the row of this kind and value.
 */
package pro.lorsavel.app.tvhome

import pro.lorsavel.app.CatalogViewModel

/** Вызов vm.loadRowMore(kind, value) в rowsSection. Top-level. */
internal class RowsLoadMoreAction(
    private val vm: CatalogViewModel,
    private val kind: String,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        vm.loadRowMore(kind, value)
    }
}
