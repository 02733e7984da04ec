/*
 * The phone catalog: the logo and theme switch, the promo banner strip, the search field, the
 * tales and cartoons entries, the edition chips and the category filter rows, then a grid of film
 * tiles. The next page is asked for when the grid nears its end; loading, empty and failed states
 * fill the grid's body.
 */
package pro.lorsavel.app.phone

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.CatalogViewModel
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.promos.CatalogBanners
import pro.lorsavel.app.promos.PromoTarget
import pro.lorsavel.app.ui.CatalogSectionButton
import pro.lorsavel.app.ui.catalogNearEnd
import pro.lorsavel.app.ui.FilterChip
import pro.lorsavel.app.ui.FilterRow
import pro.lorsavel.app.ui.IconRemote
import pro.lorsavel.app.ui.IconSearch
import pro.lorsavel.app.ui.ThemeToggle
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.remoteClick

/** Тип издания → подпись чипа и значок. */
private val EDITIONS: List<Triple<String, String, @Composable (Color) -> Unit>> = listOf(
    Triple("hd", "Реставрации", ComposableSingletonsMainActivityKt.paletteIcon),
    Triple("video", "Видео", ComposableSingletonsMainActivityKt.playIcon),
    Triple("cartoon", "По мультфильмам", ComposableSingletonsMainActivityKt.komboIcon),
)

/**
 * The header and the film tiles live in one LazyVerticalGrid, so the header scrolls away together
 * with the tiles.
 */
@Composable
internal fun PhoneCatalog(
    vm: CatalogViewModel,
    onOpenFilm: (Film) -> Unit,
    onOpenTales: () -> Unit = {},
    onOpenRemote: () -> Unit = {},
    onPromo: (PromoTarget) -> Unit = {},
) {
    // Each collected flow recomposes the catalog when it emits.
    val state by vm.state.collectAsState()
    val filters by vm.filters.collectAsState()
    val draft by vm.queryDraft.collectAsState()
    val categories by vm.categories.collectAsState()
    val grid = rememberLazyGridState()
    val firstItemFocus = remember { FocusRequester() }
    // Keyed on Unit, this asks for categories once when the catalog enters composition.
    LaunchedEffect(Unit) { vm.ensureCategories() }
    // A voice search from the remote shows its results from the top; the next page comes when
    // fewer than two rows are left to the end of the grid.
    val nearEnd = catalogNearEnd(6, { grid.scrollToItem(0) },
        { grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index }, { grid.layoutInfo.totalItemsCount })
    // The effect is keyed on state as well as nearEnd. If a short page leaves the grid still near
    // its end, the new state asks for the next page again.
    LaunchedEffect(nearEnd, state) { if (nearEnd) vm.loadMore() }

    // maxLineSpan makes an item fill the whole row. The header, spinners and messages use it.
    val full: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope.() -> GridItemSpan) = { GridItemSpan(maxLineSpan) }
    // Adaptive columns fit as many 150 dp columns as the width allows. A 336 dp content width
    // takes two (150 + 8 + 150 = 308 dp); a third would need 466 dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        state = grid,
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "header", span = full) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { LogoRow() }
                    ThemeToggle(Modifier.semantics { contentDescription = "Тема" })
                    Box(Modifier.semantics { contentDescription = "Пульт" }.clickable(onClick = onOpenRemote).padding(8.dp)) {
                        IconRemote(muted, Modifier.size(24.dp))
                    }
                }
                // The strip makes way for the results of a search or a filter.
                if (!filters.active) CatalogBanners(onPromo)
                // Typing only changes the draft. The search runs on the keyboard's search action
                // through submitSearch. The clear button shows while either the draft or the
                // applied query is non-empty, so an applied search can still be cleared after the
                // draft is emptied.
                OutlinedTextField(
                    value = draft,
                    onValueChange = vm::setQueryDraft,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("Поиск по названию или автору", color = muted) },
                    leadingIcon = { IconSearch(muted) },
                    trailingIcon = if (draft.isNotEmpty() || filters.query.isNotEmpty()) {
                        { TextButton(onClick = vm::clearSearch) { Text("✕", color = muted, fontSize = 18.sp) } }
                    } else null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { vm.submitSearch() }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ink, unfocusedTextColor = ink,
                        focusedBorderColor = beam, unfocusedBorderColor = line, cursorColor = beam,
                    ),
                )
                // Equal weights give both section buttons half the row each.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) { CatalogSectionButton("Сказки", tales = true, onClick = onOpenTales) }
                    Box(Modifier.weight(1f)) { CatalogSectionButton("Мультфильмы", tales = false, onClick = vm::openCartoons) }
                }
                // remember(vm) keeps one callback object across recompositions until the view
                // model changes.
                EditionChips(filters.edition, remember(vm) { PhoneCatalogSetEdition(vm) })
                // Filter rows appear only once categories have loaded; while null, none are shown.
                categories?.let { c ->
                    FilterRow("Жанры", c.genres, filters.genre, vm::setGenre)
                    FilterRow("Подборки", c.collections, filters.collection, vm::setCollection)
                    FilterRow("Возраст", c.ages, filters.age, vm::setAge)
                }
                // The reset button shows only while some filter is active. remoteClick gives the
                // phone remote the same action as a tap.
                if (filters.active) {
                    val clear = remember(vm) { PhoneCatalogClearFilters(vm) }
                    TextButton(onClick = clear, modifier = Modifier.remoteClick(clear)) {
                        Text("Сбросить фильтры", color = beam)
                    }
                }
            }
        }
        // The body items follow the header item in the same grid.
        catalogBody(state, filters, firstItemFocus, onOpenFilm, vm, full)
    }
}

private fun LazyGridScope.catalogBody(
    state: CatalogViewModel.State,
    filters: CatalogViewModel.Filters,
    firstItemFocus: FocusRequester,
    onOpenFilm: (Film) -> Unit,
    vm: CatalogViewModel,
    full: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope.() -> GridItemSpan,
) {
    when (state) {
        // While loading, a single full-width item stands in for the whole body.
        CatalogViewModel.State.Loading -> item(key = "loading", span = full) {
            ComposableSingletonsMainActivityKt.loadingIndicator()
        }
        is CatalogViewModel.State.Failed -> item(key = "failed", span = full) {
            Column(Modifier.padding(vertical = 12.dp)) {
                Text("Не удалось загрузить каталог. Проверьте подключение.", color = muted)
                TextButton(onClick = vm::reload, content = ComposableSingletonsMainActivityKt.retryButtonAccentText)
            }
        }
        is CatalogViewModel.State.Ready -> {
            val films = state.films
            // An empty Ready state shows a message; the items call with a count of 0 then adds
            // nothing.
            if (films.isEmpty()) {
                item(key = "empty", span = full) { ComposableSingletonsMainActivityKt.emptyResultsText() }
            }
            // Item keys are built from films with a function returning the film id. Lazy grids
            // require keys to be unique among the items.
            items(
                count = films.size,
                key = PhoneCatalogItemKey({ _, f -> f.id }, films),
                span = PhoneCatalogItemSpan({ _, _, _ -> GridItemSpan(1) }, films),
                contentType = PhoneCatalogItemType(films),
            ) { index ->
                remember(films, filters, onOpenFilm) {
                    PhoneCatalogFilmItem(films, filters, firstItemFocus, onOpenFilm)
                }(this, index)
            }
            // While the next page loads, a full-width spinner follows the last tile.
            if (state.loadingMore) {
                item(key = "more", span = full) { ComposableSingletonsMainActivityKt.loadingIndicator() }
            }
        }
    }
}

/**
 * A chip and its icon count as selected when the chip's value equals the current edition. The icon
 * then takes the beam tint instead of muted.
 */
@Composable
private fun EditionChips(selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        EDITIONS.forEach { (value, label, icon) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                icon(if (selected == value) beam else muted)
                FilterChip(label, selected == value, onClick = { onSelect(value) })
            }
        }
    }
}

@Composable
private fun LogoRow() {
    // visible is fixed at true, so the logo is shown from the first frame with no enter animation.
    AnimatedVisibility(visible = true, content = ComposableSingletonsMainActivityKt.logoRow)
}
