package pro.lorsavel.app.tvhome

import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.CatalogViewModel

/** Корутина rowsSection: vm.loadAllMore(). Top-level. */
internal suspend fun CoroutineScope.loadAllMoreRows(vm: CatalogViewModel) { vm.loadAllMore() }
