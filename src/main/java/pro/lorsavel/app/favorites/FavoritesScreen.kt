/*
 * Renders the favorites grid and loads its data on first composition: downloaded items when
 * offline, then a disk snapshot shown at once, then server data that replaces it and is written
 * back as the next snapshot. The load effect fills shared state (films, voiced, friends,
 * purchased, loading, error), and the layout only reads it. The layout chooses between a spinner,
 * an error, an empty state and the sectioned grid. Removal goes through removeFav, which edits the
 * same state after the server confirms.
 */
package pro.lorsavel.app.favorites

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.VoiceSavedItem
import pro.lorsavel.app.ui.Beam
import pro.lorsavel.app.ui.Bg
import pro.lorsavel.app.ui.IconStar
import pro.lorsavel.app.ui.Ink
import pro.lorsavel.app.ui.Muted
import pro.lorsavel.app.ui.Surface
import pro.lorsavel.app.ui.remoteClick
import java.io.File

/**
 * Settings for reading and writing fav_cache.json: unknown keys are skipped and invalid or null
 * values fall back to field defaults, so a snapshot with a different shape decodes instead of
 * throwing; encodeDefaults writes every field, including ones that still hold their default.
 */
private val favJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    encodeDefaults = true
}

/**
 * Экран «Избранное»: секции «Озвучено вами», «Озвучки друзей», «Куплено»,
 * «Видео» и «Остальное избранное» в одной сетке.
 */
@Composable
fun FavoritesScreen(
    onOpenFilm: (Film) -> Unit,
    onClose: () -> Unit,
    /** Сразу прокрутить сетку к секции «Куплено». */
    scrollToPurchased: Boolean = false,
    /** Открыть фильм из секции «Озвучки друзей». */
    onOpenSharedVoice: (Film, String) -> Unit = { _, _ -> },
) {
    // Starts true so the spinner shows before the load effect runs; only the load effect sets it
    // back to false.
    var loading by remember { mutableStateOf(true) }
    val filmsState = remember { mutableStateOf<List<Film>>(emptyList()) }
    var films by filmsState
    val purchasedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var purchased by purchasedState
    var error by remember { mutableStateOf<String?>(null) }
    // Набор id избранного (из кэша или из ответа сервера).
    val favIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val rmCtx = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Секция «Озвучено вами».
    var voiced by remember { mutableStateOf<List<Film>>(emptyList()) }
    // Секция «Озвучки друзей»: фильм и сохранённая озвучка.
    val friendsState = remember { mutableStateOf<List<Triple<Film, VoiceSavedItem, Unit>>>(emptyList()) }
    var friends by friendsState

    val context = LocalContext.current
    // Evaluated once per composition entry; if the system service is missing, the cast yields null
    // and the screen uses the phone layout.
    val isTv = remember {
        (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    // Keyed on Unit, so it runs once while the screen stays composed, in a fixed order: offline
    // shortcut, disk snapshot, network, snapshot write, fallbacks.
    LaunchedEffect(Unit) {
        loading = true
        error = null
        // Скачанные фильмы (обложка — локальная, если сохранена).
        fun offlineFilms() = Offline.items.value.values.map { m ->
            m.film.copy(cover = Offline.localCover(m.film.id) ?: m.film.cover)
        }.sortedBy { it.id }
        // Локально сохранённые озвучки друзей, для которых фильм скачан.
        fun offlineFriends() = Offline.friends.value.values.mapNotNull { fv ->
            val f = Offline.meta(fv.filmHash)?.film ?: return@mapNotNull null
            // The third slot is always Unit and is ignored when the triple is destructured for
            // FriendVoiceCard.
            Triple(
                f.copy(cover = Offline.localCover(f.id) ?: f.cover),
                VoiceSavedItem(fv.token, fv.filmHash, fv.author),
                Unit
            )
        }

        // Без сети показываем только скачанное.
        if (!Offline.online() && Offline.items.value.isNotEmpty()) {
            // Reached only when offline with at least one download; offline with no downloads
            // falls through to the snapshot and the network attempt.
            friends = offlineFriends()
            films = offlineFilms()
            voiced = films.filter { Offline.hasVoice(it.id) }
            loading = false
            return@LaunchedEffect
        }
        // Снимок избранного на диске: показывается сразу, до ответа сервера.
        val favCacheFile = File(context.filesDir, "fav_cache.json")
        var stale = false
        try {
            val cache = favJson.decodeFromString<FavCache>(favCacheFile.readText())
            // A snapshot with no films and no voiced items is ignored, so stale stays false and a
            // later network failure can still show an error. Friends are not part of the snapshot.
            if (cache.films.isNotEmpty() || cache.voiced.isNotEmpty()) {
                films = cache.films
                voiced = cache.voiced
                purchased = cache.purchased.toSet()
                favIds.value = cache.favIds.toSet()
                loading = false
                // Marks that the screen already shows data, so the catch block keeps it rather
                // than replacing it with downloads or an error.
                stale = true
            }
        } catch (_: Throwable) {}
        try {
            // Both requests run in parallel. An exception from either leaves coroutineScope and
            // lands in the catch below, so a failure never passes for an empty list.
            val (voicedHashes, me) = coroutineScope {
                val hashes = async { voiceHashes() }
                val meResp = async { Api.service.me().user }
                hashes.await() to meResp.await()
            }
            val filmIds = me?.favorites ?: emptyList()
            // Сбой этого запроса не ломает весь экран — секция друзей просто пустая.
            val saved = runCatching { Api.service.voiceSaved().items }
                .getOrDefault(emptyList())
            // Own and family purchases are merged into one set. For example, [a] and [a, b] give
            // {a, b}.
            purchased = ((me?.purchased ?: emptyList()) + (me?.familyPurchased ?: emptyList())).toSet()
            favIds.value = filmIds.toSet()
            // id → фильм для всех трёх источников.
            val byId = HashMap<String, Film>()
            // Each id is fetched once, in parallel chunks, across all three sources. With voiced
            // [a, b], favorites [b, c] and saved hashes [c], the ids asked for are a, b and c. A
            // failed fetch leaves its ids out of byId, so those films silently drop from every section.
            coroutineScope { fillFilmsById(voicedHashes, filmIds, saved, byId) }
            voiced = voicedHashes.mapNotNull { byId[it] }
            friends = saved.mapNotNull { v -> byId[v.filmHash]?.let { Triple(it, v, Unit) } }
            // Purchased films first. The sort is stable, so the server order holds within each
            // group: [x, y] where only y is purchased becomes [y, x].
            films = filmIds.mapNotNull { byId[it] }.sortedWith(PurchasedFirstComparator(purchasedState))

            // The snapshot is written only after a full successful load, and a write failure is
            // ignored. favIds is stored from filmIds, before any filtering.
            runCatching {
                favCacheFile.writeText(
                    favJson.encodeToString(FavCache(films, voiced, purchased.toList(), filmIds))
                )
            }
        } catch (e: Exception) {
            // Friends from the snapshot or an earlier step are kept; only an empty list is
            // replaced by the locally saved ones.
            if (friends.isEmpty()) friends = offlineFriends()
            // Если снимка с диска не было — пробуем скачанное, иначе показываем ошибку.
            if (!stale) {
                if (Offline.items.value.isNotEmpty()) {
                    films = offlineFilms()
                    voiced = films.filter { Offline.hasVoice(it.id) }
                } else {
                    error = e.message ?: e.toString()
                }
            }
        }
        // Also runs after the catch, so the spinner always ends, whether with data, a kept
        // snapshot or an error.
        loading = false
    }

    Box(modifier = Modifier.fillMaxSize().background(Bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // One value drives the header padding, the grid contentPadding and the band bleed, so
            // the section bands line up with the screen edges.
            val pad = if (isTv) 40.dp else 16.dp
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = pad, vertical = if (isTv) 24.dp else 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The back button appears only on TV; on other devices closing is left to the
                // caller.
                if (isTv) CloseButton(onClose)
                Text("Избранное", color = Ink, fontSize = if (isTv) 28.sp else 22.sp, fontWeight = FontWeight.Bold)
            }

            when {
                // The branches are checked in order, so the spinner wins over an error, and an
                // error wins over the empty state.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Beam)
                }
                error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Не удалось загрузить избранное\n${error}", color = Muted, fontSize = 17.sp)
                }
                // Empty only when all three lists are empty; purchased ids with no loaded film
                // count as empty.
                films.isEmpty() && voiced.isEmpty() && friends.isEmpty() -> Box(
                    Modifier.fillMaxSize().padding(horizontal = 32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier.padding(bottom = 60.dp),
                    ) {
                        Box(
                            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(36.dp))
                                .background(Surface),
                            contentAlignment = Alignment.Center,
                        ) { IconStar(false, Beam, Modifier.size(34.dp)) }
                        Text("Здесь пусто", color = Ink, fontSize = if (isTv) 22.sp else 18.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "Откройте любой диафильм и нажмите звёздочку — он появится тут, чтобы не искать его заново.",
                            color = Muted, fontSize = if (isTv) 18.sp else 14.sp,
                            textAlign = TextAlign.Center, lineHeight = if (isTv) 25.sp else 20.sp,
                        )
                    }
                }
                else -> {
                    // Фильмы из «Озвучено вами» в остальные секции не попадают.
                    val voicedAndSelf = voiced.map { it.id }.toSet()
                    // Each film not shown under "Озвучено вами" goes into exactly one section:
                    // purchased films under "Куплено", the rest split by whether videoUrl is
                    // blank.
                    val selfSlots = films.filter { it.id in purchased && it.id !in voicedAndSelf }
                    val foreign = films.filter { it.id !in purchased && it.id !in voicedAndSelf && it.videoUrl.isNotBlank() }
                    val backBase = films.filter { it.id !in purchased && it.id !in voicedAndSelf && it.videoUrl.isBlank() }
                    val grid = rememberLazyGridState()
                    // Remembered inside this branch, so it stops the scroll from repeating while
                    // the grid stays shown; the effect's keys only let it retry once the section
                    // sizes change.
                    var scrolledToPurchased by remember { mutableStateOf(false) }
                    LaunchedEffect(selfSlots.size, voiced.size, friends.size) {
                        if (scrollToPurchased && !scrolledToPurchased && selfSlots.isNotEmpty()) {
                            scrolledToPurchased = true
                            // Индекс заголовка «Куплено»: перед ним секции со своими заголовками.
                            val idx = (if (voiced.isNotEmpty()) 1 + voiced.size else 0) +
                                (if (friends.isNotEmpty()) 1 + friends.size else 0)
                            // Runs only when selfSlots is non-empty, so the "Куплено" header
                            // exists at the computed index.
                            grid.scrollToItem(idx)
                        }
                    }
                    LazyVerticalGrid(
                        columns = if (isTv) GridCells.Fixed(5) else GridCells.Adaptive(minSize = 150.dp),
                        state = grid,
                        contentPadding = PaddingValues(horizontal = pad, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        if (voiced.isNotEmpty()) {
                            // A full-row span makes the header take a whole grid line, so the
                            // cards after it start a new row.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                FavSectionBand("Озвучено вами", { c, m -> IconStar(true, c, m) }, pad, top = 0.dp)
                            }
                            // Only films that are still favourites get a remove action there.
                            items(voiced.size, FavoritesKeyOfFilm({ it.id }, voiced),
                                contentType = FavoritesGridContentType(FavoritesNoContentType, voiced),
                                itemContent = { FavoritesVoicedCell(voiced, onOpenFilm, favIds, scope, rmCtx, isTv, filmsState)(this, it) })
                        }
                        if (friends.isNotEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                // The 18dp gap is added only when the voiced section sits above.
                                FavSectionBand("Озвучки друзей", { c, m -> IconStar(true, c, m) }, pad, top = if (voiced.isNotEmpty()) 18.dp else 0.dp)
                            }
                            items(friends.size, FavoritesKeyOfSavedList({ it.second.token }, friends),
                                contentType = FavoritesGridContentType(FavoritesNoContentType, friends),
                                itemContent = { FavoritesFriendVoiceCell(friends, rmCtx, onOpenSharedVoice, scope, isTv, friendsState)(this, it) })
                        }
                        if (selfSlots.isNotEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                FavSectionBand("Куплено", { c, m -> IconStar(true, c, m) }, pad, top = 0.dp)
                            }
                            items(selfSlots.size, contentType = FavoritesGridContentType(FavoritesNullFilmContentType, selfSlots),
                                itemContent = { FavoritesCardCell(selfSlots, onOpenFilm, scope, rmCtx, isTv, favIds, filmsState)(this, it) })
                        }
                        if (foreign.isNotEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                // The gap depends only on whether "Куплено" sits above; a section
                                // above that one does not count.
                                FavSectionBand("Видео", { c, m -> IconStar(true, c, m) }, pad, top = if (selfSlots.isNotEmpty()) 18.dp else 0.dp)
                            }
                            items(foreign.size, contentType = FavoritesContentTypeOfFilm(FavoritesItemsDefault, foreign),
                                itemContent = { FavoritesCardCell(foreign, onOpenFilm, scope, rmCtx, isTv, favIds, filmsState)(this, it) })
                        }
                        if (backBase.isNotEmpty()) {
                            // Заголовок нужен, только если выше есть другие секции избранного.
                            if (voiced.isNotEmpty() || friends.isNotEmpty() || selfSlots.isNotEmpty() || foreign.isNotEmpty()) {
                                item(span = { GridItemSpan(maxLineSpan) }) {
                                    FavSectionBand("Остальное избранное", { c, m -> IconStar(true, c, m) }, pad, top = 18.dp)
                                }
                            }
                            items(backBase.size, contentType = FavoritesContentTypeOfItem(FavoritesNullContentType, backBase),
                                itemContent = { FavoritesFilmItem(backBase, onOpenFilm, scope, rmCtx, isTv, favIds, filmsState)(this, it) })
                        }
                    }
                }
            }
        }

    }
}

@Composable
private fun CloseButton(onClick: () -> Unit) {
    // The same source is passed to focusable and clickable, so the D-pad focus read here drives
    // the highlight, and the click shows no ripple because indication is null.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .background(if (focused) Surface else Color.Transparent)
            .border(if (focused) 3.dp else 0.dp, Beam, RoundedCornerShape(22.dp))
            .remoteClick(onClick)
            .focusable(interactionSource = source)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text("← Назад", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** Полоса-заголовок секции; выходит за отступы сетки на [bleed] с каждой стороны. */
@Composable
private fun FavSectionBand(
    title: String,
    icon: @Composable (Color, Modifier) -> Unit,
    bleed: Dp,
    top: Dp,
) {
    // The top padding is applied before the layout step, so the gap above the band stays outside
    // its colored background.
    Box(
        modifier = Modifier
            .padding(top = top, bottom = 4.dp)
            .layout { m, constraints ->
                val bleedPx = bleed.roundToPx()
                // The child is measured 2 × bleed wider than the cell. With a cell 328px wide and
                // a bleed of 32px, it is measured at 392px.
                val placeable = m.measure(
                    constraints.copy(
                        minWidth = constraints.maxWidth + bleedPx * 2,
                        maxWidth = constraints.maxWidth + bleedPx * 2,
                    )
                )
                // The band reports the cell's own width to the grid but places its content shifted
                // left by bleed, so the background reaches into the grid's contentPadding on both
                // sides without widening the row.
                layout(constraints.maxWidth, placeable.height) { placeable.place(-bleedPx, 0) }
            }
            .background(Color(0xFF34343A)),
    ) {
        // The inner horizontal padding equals the bleed, so the icon and title line up with the
        // card edges below, not with the screen edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = bleed, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            icon(Beam, Modifier.size(22.dp))
            Text(title, color = Color(0xFFF2F2F2), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Fires and forgets a toggle request; the lists change only when the response reports
 * fav == false, so a failed call (swallowed by runCatching) or a response with fav still true
 * leaves the screen as it is. Only films and favIds are updated, so a card in the voiced list
 * stays where it is.
 */
internal fun removeFav(scope: CoroutineScope, favIds: MutableState<Set<String>>, ctx: Context, films: MutableState<List<Film>>, f: Film) {
    scope.launch {
        runCatching { Api.service.toggleFavorite(f.id) }.onSuccess { r ->
            if (!r.fav) {
                films.value = films.value.filter { it.id != f.id }
                favIds.value = favIds.value - f.id
                Toast.makeText(ctx, "Удалено из избранного", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
