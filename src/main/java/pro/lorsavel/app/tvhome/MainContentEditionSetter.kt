/*
 * Callable wrapper that forwards a chosen edition string to the catalog view model.
 */
package pro.lorsavel.app.tvhome

import pro.lorsavel.app.CatalogViewModel

/** Ссылка vm::setEdition в MainContent. Top-level. */
internal class MainContentEditionSetter(private val vm: CatalogViewModel) : (String) -> Unit {
    override fun invoke(edition: String) { vm.setEdition(edition) }
}
