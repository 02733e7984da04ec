/*
 * The TV home: «Сказки», the search field with the top icons and the remote's pairing code, the
 * edition chips, then either the results grid (while a search or a filter is on) or the hero (film
 * of the day with its video strip), shelves per genre, collection and age loaded lazily with more on
 * the right, and the «Все диафильмы» feed. Everything is reached with the D-pad; the scroll positions
 * and the opened film are kept in TvRestore while the home is away.
 */
package pro.lorsavel.app.tvhome

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import pro.lorsavel.app.CatalogViewModel
import pro.lorsavel.app.data.Categories
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.remote.RemoteReceiver
import pro.lorsavel.app.tv.arrowDirection
import pro.lorsavel.app.ui.AppTheme
import pro.lorsavel.app.ui.CatalogSectionButton
import pro.lorsavel.app.ui.FilterChip
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.catalogNearEnd
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.remoteClick
import pro.lorsavel.app.ui.surface

internal val SHELF_TILE_WIDTH = 180.dp
/**
 * The cover height TileRow gives every tile of the search grid and of the «Все диафильмы» feed.
 */
internal val SHELF_COVER_HEIGHT = 240.dp

/** Плиток в ряду сетки и ленты «Все диафильмы». */
private const val PER_ROW = 6

/** Тип издания → подпись чипа. */
private val EDITIONS = listOf("hd" to "Реставрации", "video" to "Видео", "cartoon" to "По мультфильмам")

/**
 * Wraps MainContent in a full-screen box on the bg colour. It hands MainContent a wrapped
 * onOpenFilm that first writes the film's id to TvRestore.lastId, which each Tile compares with
 * its own film when composed. The wrapper is remembered against onOpenFilm, so it is rebuilt only
 * when the caller passes a different callback.
 */
@Composable
fun TvHomeScreen(
    vm: CatalogViewModel,
    onOpenFilm: (Film) -> Unit,
    onFavorites: () -> Unit,
    onCabinet: () -> Unit,
    onBlog: () -> Unit,
    onTales: () -> Unit,
) {
    // The opened film is kept, so its tile takes the focus again when the home comes back.
    val open: (Film) -> Unit = remember(onOpenFilm) { { f -> TvRestore.lastId = f.id; onOpenFilm(f) } }
    Box(Modifier.fillMaxSize().background(bg)) {
        MainContent(vm, open, onFavorites, onCabinet, onBlog, onTales)
    }
}

/**
 * Builds the whole home as one lazy list: the top bar, the edition chips, then either the results
 * grid or the hero with the shelves and the feed. It also decides when the next portion is asked
 * for.
 */
@Composable
private fun MainContent(
    vm: CatalogViewModel,
    onOpenFilm: (Film) -> Unit,
    onFavorites: () -> Unit,
    onCabinet: () -> Unit,
    onBlog: () -> Unit,
    onTales: () -> Unit,
) {
    // Each view-model flow is collected as state, so any new value recomposes the list. The code
    // comes from RemoteReceiver, and TopBar shows it only when it is not null.
    val state by vm.state.collectAsState()
    val filters by vm.filters.collectAsState()
    val draft by vm.queryDraft.collectAsState()
    val categories by vm.categories.collectAsState()
    val rows by vm.rows.collectAsState()
    val allFilms by vm.allFilms.collectAsState()
    val allLoading by vm.allLoading.collectAsState()
    val hero by vm.filmOfDay.collectAsState()
    val code by RemoteReceiver.code.collectAsState()
    // The list starts at the index and offset stored in TvRestore. The DisposableEffect below is
    // keyed on this state, so it is set up once for the list's lifetime and disposed when the home
    // leaves the composition.
    val listState = rememberLazyListState(TvRestore.scrollIndex, TvRestore.scrollOffset)
    DisposableEffect(listState) { MainContentScrollDisposable(listState) }
    // Keyed on Unit, so vm.ensureCategories runs once each time MainContent enters the
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.ensureCategories() }
    // Both callbacks are remembered against vm, so the chips get the same objects on each
    // recomposition until the view model changes.
    val clear = remember(vm) { MainContentClearFilters(vm) }
    val setEdition = remember(vm) { MainContentEditionSetter(vm) }
    // filters.active chooses the grid over the hero and shelves. It also chooses which loader runs
    // near the end below.
    val searching = filters.active
    // A search from the phone remote shows the results from the top. Последние ряды видны: грид
    // догружает страницу, лента — следующую порцию.
    val nearEnd = catalogNearEnd(3, { listState.scrollToItem(0) },
        { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }, { listState.layoutInfo.totalItemsCount })
    // Keyed on state too, so the effect runs again when a new page lands while the last items are
    // still visible, and it asks for the next one. It returns at once while nearEnd is false.
    LaunchedEffect(nearEnd, searching, state) {
        if (!nearEnd) return@LaunchedEffect
        if (searching) vm.loadMore() else loadAllMoreRows(vm)
    }

    // The top bar and chips are items of this same list, so the scroll position kept in TvRestore
    // covers the whole home, not just the films.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "top") {
            // hasQuery is true while a submitted query is set, so the clear icon stays even after
            // the draft has been emptied.
            TopBar(draft, filters.query.isNotEmpty(), code, vm, onFavorites, onCabinet, onBlog, onTales)
        }
        item(key = "editions") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // A chip is shown selected when filters.edition equals its value, and a click
                // hands that value to setEdition.
                EDITIONS.forEach { (value, label) ->
                    FilterChip(label, filters.edition == value, textSize = 17.sp) { setEdition(value) }
                }
                // The reset chip appears only while a search or filter is on, and it calls clear.
                if (searching) FilterChip("Сбросить фильтры", false, accent = true, textSize = 17.sp, onClick = clear)
            }
        }
        if (searching) {
            gridSection(state, onOpenFilm)
        } else {
            // The hero item exists only while filmOfDay is not null; the shelves and the feed
            // follow either way.
            hero?.let { film -> item(key = "hero") { Hero(film, onOpenFilm) } }
            rowsSection(vm, categories, rows, allFilms, allLoading, onOpenFilm)
        }
    }
}

/**
 * One row holds «Сказки», then the search field taking the remaining width, then the pairing code
 * when there is one, then four icon buttons.
 */
@Composable
private fun TopBar(
    draft: String,
    hasQuery: Boolean,
    code: String?,
    vm: CatalogViewModel,
    onFavorites: () -> Unit,
    onCabinet: () -> Unit,
    onBlog: () -> Unit,
    onTales: () -> Unit,
) {
    // Lets the field's key handler move focus out of the text field.
    val focusManager = LocalFocusManager.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The phone catalog's «Сказки», first: up from the edition chips; OK from either remote
        // reaches its clickable.
        Box(Modifier.width(IntrinsicSize.Max)) { CatalogSectionButton("Сказки", tales = true, onClick = onTales) }
        // Typing writes the draft through vm.setQueryDraft; the search itself runs only on the
        // keyboard's Search action.
        OutlinedTextField(
            value = draft,
            onValueChange = vm::setQueryDraft,
            // The field keeps the arrows of no D-pad device; the phone remote's (from no hardware
            // device) leave it as the D-pad's do.
            modifier = Modifier.weight(1f).onPreviewKeyEvent { e ->
                val to = arrowDirection(e.nativeKeyEvent.keyCode)
                // Only arrow KeyDowns whose device is null or virtual are taken here. The result
                // of moveFocus is returned, so the event is consumed only when focus really moved.
                // An arrow from a hardware D-pad (isVirtual false) returns false and goes on to
                // the text field, and a KeyUp always passes through.
                to != null && e.type == KeyEventType.KeyDown && e.nativeKeyEvent.device?.isVirtual != false &&
                    focusManager.moveFocus(to)
            },
            singleLine = true,
            placeholder = searchPlaceholder,
            leadingIcon = searchLeadingIcon,
            trailingIcon = if (draft.isNotEmpty() || hasQuery) {
                { Box(Modifier.padding(8.dp).tvClick(vm::clearSearch)) { closeGlyph(muted) } }
            } else null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { vm.submitSearch() }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = ink, unfocusedTextColor = ink,
                focusedBorderColor = beam, unfocusedBorderColor = line, cursorColor = beam,
            ),
        )
        // Код для пульта на телефоне: на телефоне его вводят, чтобы управлять этим ТВ.
        code?.let { Text("Пульт: $it", color = muted, fontSize = 17.sp) }
        // The theme icon toggles AppTheme directly, while the other three call the screen's
        // navigation callbacks.
        TopIcon("Избранное", favoriteIcon, onFavorites)
        TopIcon("Кабинет", cabinetIcon, onCabinet)
        TopIcon("Тема", themeIcon, AppTheme::toggle)
        TopIcon("Блог", blogIcon, onBlog)
    }
}

/**
 * An icon-only button: the label becomes its content description, and focus switches both the
 * tinted background and the icon colour between beam and ink.
 */
@Composable
private fun TopIcon(label: String, icon: @Composable (Color) -> Unit, onClick: () -> Unit) {
    // Set by tvClick's focus callback.
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier.semantics { contentDescription = label }.clip(RoundedCornerShape(12.dp))
            .background(if (focused) beam.copy(alpha = .25f) else Color.Transparent)
            .tvClick(onClick) { focused = it }.padding(8.dp),
    ) { icon(if (focused) beam else ink) }
}

/** Фильм дня: видеополоса (или полосная обложка), название и «Смотреть диафильм». */
@Composable
private fun Hero(film: Film, onOpenFilm: (Film) -> Unit) {
    // Attached to the watch button through tvClick, so the effect below can put focus on it.
    val watch = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    // The home starts on the hero's button; a tile waiting to take the focus back (TvRestore.lastId)
    // asks for it after this.
    LaunchedEffect(film.id) { runCatching { watch.requestFocus() } }
    // Fixed at 320 dp high; the strip fills it, and the title and button sit over its bottom-left
    // corner.
    Box(Modifier.fillMaxWidth().height(320.dp).clip(RoundedCornerShape(16.dp)).background(surface)) {
        FilmStrip(film, Modifier.fillMaxSize())
        Column(Modifier.align(Alignment.BottomStart).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(film.title, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            // When focused, the button has a solid beam background with a white border; otherwise
            // it has translucent black with a beam border.
            Row(
                Modifier.clip(RoundedCornerShape(12.dp)).background(if (focused) beam else Color.Black.copy(alpha = .55f))
                    .border(2.dp, if (focused) Color.White else beam, RoundedCornerShape(12.dp))
                    .tvClick({ onOpenFilm(film) }, watch) { focused = it }
                    .padding(horizontal = 22.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Content inside that reads LocalContentColor is drawn white against either
                // background.
                androidx.compose.runtime.CompositionLocalProvider(
                    androidx.compose.material3.LocalContentColor provides Color.White,
                ) { watchButtonLabel() }
            }
        }
    }
}

/**
 * The film's video strip, muted and looped, over its strip cover; the cover stays until the first
 * frame is drawn. Without a video only the cover is shown.
 */
@Composable
private fun FilmStrip(film: Film, modifier: Modifier) {
    // ready and aspect are remembered per film id, so a new film of the day shows its cover again
    // until its own video has drawn a frame.
    val ready = remember(film.id) { mutableStateOf(false) }
    // Zero means the video size is not known yet; it is passed on as null until a positive value
    // arrives.
    var aspect by remember(film.id) { mutableFloatStateOf(0f) }
    Box(modifier, contentAlignment = Alignment.Center) {
        // The strip cover is preferred, and a blank coverStrip falls back to the normal cover. The
        // image is always drawn, and the video, when present, lies on top of it.
        NetImage(coverUrl(film.coverStrip.ifBlank { film.cover }), film.title, Modifier.fillMaxSize())
        // Only a non-blank videoUrl creates a player at all.
        if (film.videoUrl.isNotBlank()) VideoStrip(film, ready, { aspect = it }, if (aspect > 0f) aspect else null)
    }
}

@OptIn(UnstableApi::class)
@Composable
private fun VideoStrip(film: Film, ready: MutableState<Boolean>, onAspect: (Float) -> Unit, aspect: Float?) {
    val ctx = LocalContext.current
    // One player is made per film id. It is muted, loops its single item and plays as soon as it
    // is prepared, and it is prepared right here at creation.
    val player = remember(film.id) {
        ExoPlayer.Builder(ctx).build().apply {
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ONE
            playWhenReady = true
            setMediaItem(MediaItem.fromUri(coverUrl(film.videoUrl)))
            prepare()
        }
    }
    // Within VideoStrip, ready and onAspect are handed only to this listener, so it decides when
    // the view appears and which aspect it gets. The effect is keyed on the player, so a new film
    // registers on its new player.
    DisposableEffect(player) {
        val listener = FilmStripListener(ready, onAspect)
        player.addListener(listener)
        FilmStripDisposable(player, listener)
    }
    // The PlayerView is added only once ready is true; until then only the cover underneath is
    // visible.
    if (ready.value) {
        AndroidView(
            factory = { c ->
                PlayerView(c).apply {
                    // No playback controls are shown, and RESIZE_MODE_ZOOM scales the video to
                    // cover the whole view, cropping what sticks out.
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    this.player = player
                }
            },
            modifier = if (aspect != null) Modifier.fillMaxSize().aspectRatio(aspect, matchHeightConstraintsFirst = true) else Modifier.fillMaxSize(),
        )
    }
}

/** Полки по жанрам, подборкам и возрастам, затем лента «Все диафильмы». */
private fun LazyListScope.rowsSection(
    vm: CatalogViewModel,
    categories: Categories?,
    rows: Map<String, CatalogViewModel.Row>,
    allFilms: List<Film>,
    allLoading: Boolean,
    onOpenFilm: (Film) -> Unit,
) {
    // All genres come first, then collections, then ages, each tagged with its kind. While
    // categories is null the list is empty, and only the feed header and feed follow.
    val shelves = categories?.let { c ->
        c.genres.map { "genre" to it } + c.collections.map { "collection" to it } + c.ages.map { "age" to it }
    }.orEmpty()
    // Each shelf's key is built as "row:kind:value", with the index as the fallback when
    // RowsItemKey gives null. This way a shelf keeps its item state when others are inserted
    // before it.
    items(
        count = shelves.size,
        key = { i -> RowsItemKey({ s -> (s as Pair<*, *>).let { "row:${it.first}:${it.second}" } }, shelves)(i) ?: i },
        contentType = { i -> RowsNullContentType(shelves[i]) },
    ) { i ->
        val (kind, value) = shelves[i]
        // Ряд грузится, когда впервые показан.
        LaunchedEffect(kind, value) { RowsEnsureRowAction(vm, kind, value)() }
        // Rows are looked up as "kind:value"; for example, the genre X is found under "genre:X".
        val row = rows["$kind:$value"]
        // Remembered per vm, kind and value, so Shelf's effect gets the same callback on
        // recomposition.
        val more = remember(vm, kind, value) { RowsLoadMoreAction(vm, kind, value) }
        // A row that is not there yet, or that finished loading with no films, still takes its
        // list item but draws nothing.
        if (row != null && (row.loading || row.films.isNotEmpty())) {
            // Age shelves get the «Возраст» prefix, while other shelves are titled by their value
            // alone.
            Shelf(if (kind == "age") "Возраст $value" else value, row, more, onOpenFilm)
        }
    }
    item(key = "all-header", content = allFilmsHeader)
    // The feed is cut into rows of PER_ROW: 14 films give rows of 6, 6 and 2, keyed "all:0" to
    // "all:2" when RowsItemKey gives null.
    val chunks = allFilms.chunked(PER_ROW)
    items(
        count = chunks.size,
        key = { i -> RowsItemKey(RowsNullKey, chunks)(i) ?: "all:$i" },
        contentType = { i -> RowsNullContentType(chunks[i]) },
    ) { i ->
        TileRow(chunks[i]) { f -> remember(onOpenFilm, f) { RowsOpenFilmAction(onOpenFilm, f) } }
    }
    // A spinner item follows the feed while allLoading is true.
    if (allLoading) item(key = "all-loading", content = pageLoadingIndicator)
}

/** Одна полка: заголовок и горизонтальный ряд; у правого края догружается следующая страница. */
@Composable
private fun Shelf(title: String, row: CatalogViewModel.Row, onMore: () -> Unit, onOpenFilm: (Film) -> Unit) {
    // The saved position is looked up by the shelf's title, so shelves with the same title share
    // one entry.
    val saved = TvRestore.shelf[title]
    // Without a saved entry, the row starts at its first item with offset zero.
    val rowState = rememberLazyListState(saved?.first ?: 0, saved?.second ?: 0)
    // Keyed on the title and the row state, so a new shelf or a retitled one sets up its own
    // disposal.
    DisposableEffect(title, rowState) { ShelfRowDisposable(title, rowState) }
    // The count includes the loading item. With 20 films and no spinner, a last visible index of
    // 16 already gives 16 >= 20 - 4, so the next page is wanted before the row's end is shown.
    val nearEnd by remember {
        derivedStateOf {
            val info = rowState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 4
        }
    }
    // Also keyed on the film count, so a page that arrives while the end is still in view triggers
    // another onMore.
    LaunchedEffect(nearEnd, row.films.size) { if (nearEnd) onMore() }
    val films = row.films
    Column {
        Text(title, Modifier.padding(top = 16.dp, bottom = 8.dp), color = ink, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        LazyRow(state = rowState, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tiles are keyed by film id through ShelfItemKey, and ShelfNullContentType answers
            // null for every film.
            items(
                count = films.size,
                key = ShelfItemKey({ (it as Film).id }, films),
                contentType = ShelfContentType(ShelfNullContentType, films),
            ) { index ->
                remember(films, onOpenFilm) { ShelfItemContent(films, onOpenFilm) }(this, index)
            }
            // While the row loads, a spinner is added after the last tile.
            if (row.loading) item(key = "loading", content = rowLoadingIndicator)
        }
    }
}

/** Сетка результатов поиска или фильтра, по PER_ROW плиток в ряду. */
private fun LazyListScope.gridSection(state: CatalogViewModel.State, onOpenFilm: (Film) -> Unit) {
    // There is one branch per catalog state, and only Ready shows tiles.
    when (state) {
        CatalogViewModel.State.Loading -> item(key = "grid-loading", content = listLoadingIndicator)
        is CatalogViewModel.State.Failed -> item(key = "grid-failed") {
            Text("Не удалось загрузить каталог. Проверьте подключение.", Modifier.padding(32.dp), color = muted, fontSize = 18.sp)
        }
        is CatalogViewModel.State.Ready -> {
            // When nothing is found, the message item is shown; the chunk list is then empty, so
            // no rows follow.
            if (state.films.isEmpty()) item(key = "grid-empty", content = emptyResultsMessage)
            val chunks = state.films.chunked(PER_ROW)
            // Row keys are "grid:0", "grid:1" and so on, with the index as the fallback when
            // GridItemKey gives null.
            val key = GridItemKey({ i, _ -> "grid:$i" }, chunks)
            items(count = chunks.size, key = { i -> key(i) ?: i }) { i ->
                TileRow(chunks[i]) { f -> remember(onOpenFilm, f) { GridOpenFilmAction(onOpenFilm, f) } }
            }
            // A spinner sits under the grid while the next page is loading.
            if (state.loadingMore) item(key = "grid-more", content = pageLoadingIndicator)
        }
    }
}

/** Ряд из PER_ROW равных плиток (последний ряд добивается пустыми местами). */
@Composable
private fun TileRow(films: List<Film>, action: @Composable (Film) -> (() -> Unit)) {
    // Every tile and every filler takes weight 1, so a short last row keeps the same tile width: 2
    // films get 4 spacers, and each tile takes a sixth of the row less spacing.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        films.forEach { f -> Tile(f, Modifier.weight(1f), SHELF_COVER_HEIGHT, 2, action(f)) }
        // repeat runs zero times for a full row, and chunked never yields more than PER_ROW films,
        // so the count is never negative here.
        repeat(PER_ROW - films.size) { Spacer(Modifier.weight(1f)) }
    }
}

/** Плитка фильма для ТВ: обложка, название; в фокусе — рамка. Пульт нажимает её через RemoteClick. */
@Composable
internal fun Tile(film: Film, modifier: Modifier, coverHeight: Dp, titleLines: Int, onClick: () -> Unit) {
    // Drives the cover border and the title colour.
    var focused by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Back from the film: its tile takes the focus again.
    LaunchedEffect(film.id) {
        // Only the tile of the last opened film asks for focus. On success lastId is cleared, so
        // no later tile takes focus again. runCatching turns a throwing request into a failure,
        // which leaves lastId set for a later attempt.
        if (film.id == TvRestore.lastId && runCatching { focus.requestFocus() }.isSuccess) TvRestore.lastId = null
    }
    // tvClick comes before the padding, so the whole tile, padding included, is the focus and
    // click target.
    Column(modifier.tvClick(onClick, focus) { focused = it }.padding(4.dp)) {
        // Focus adds a 3 dp beam border around the rounded cover.
        Box(
            Modifier.fillMaxWidth().height(coverHeight).clip(RoundedCornerShape(10.dp)).background(surface)
                .then(if (focused) Modifier.border(3.dp, beam, RoundedCornerShape(10.dp)) else Modifier),
        ) {
            NetImage(coverUrl(film.cover), film.title, Modifier.fillMaxSize())
        }
        // Titles take at most titleLines lines and are cut with an ellipsis.
        Text(
            film.title, Modifier.padding(top = 6.dp), color = if (focused) beam else ink,
            fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = titleLines, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A D-pad target: focusable whatever the input mode, OK (centre or Enter) or a tap clicks, and the
 * focused element's click is published for the phone remote.
 */
private fun Modifier.tvClick(
    click: () -> Unit,
    focus: FocusRequester? = null,
    onFocus: (Boolean) -> Unit = {},
): Modifier = this
    .onFocusChanged { onFocus(it.isFocused) }
    .remoteClick(click)
    .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
    .focusable()
    .onKeyEvent { e ->
        val ok = e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter
        // The click fires on KeyUp only, yet both the KeyDown and the KeyUp of OK return true, so
        // neither goes further. Pressing centre consumes the down without a click and then clicks
        // on the up. Any other key returns false and passes on.
        if (ok && e.type == KeyEventType.KeyUp) click()
        ok
    }
    .semantics { onClick(label = null) { click(); true } }
    .pointerInput(click) { detectTapGestures { click() } }
