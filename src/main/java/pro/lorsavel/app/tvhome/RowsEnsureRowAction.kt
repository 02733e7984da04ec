/*
 * Callable that asks the view model to make sure the row for this kind and value exists.
 */
package pro.lorsavel.app.tvhome

import pro.lorsavel.app.CatalogViewModel

/** Вызов vm.ensureRow(kind, value) в rowsSection. Top-level. */
internal class RowsEnsureRowAction(
    private val vm: CatalogViewModel,
    private val kind: String,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        vm.ensureRow(kind, value)
    }
}
