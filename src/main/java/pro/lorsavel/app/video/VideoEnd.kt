/*
 * Builds the overlay shown when a video ends: it picks one featured next film from the given list,
 * fills at most one row of smaller tiles with the rest, and offers download, replay and close
 * buttons. VideoEndScreen holds all the state. It reads download status from the Offline flows and
 * the auto-continue flag from VideoPrefs, then passes plain values and callbacks down to HeroCard,
 * EndTile, EndButton and AutoSwitch. One countdown coroutine drives both the hero button label and
 * its progress bar, and it ends by calling onPlay with the hero film. Initial focus and
 * remote-driven refocus both go to the hero's play button, or to the first tile when there is no
 * hero.
 */
package pro.lorsavel.app.video

import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.EditionBadgesRow
import pro.lorsavel.app.ui.IconPlay
import pro.lorsavel.app.ui.LocalVideoFilter
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.RemoteMedia
import pro.lorsavel.app.ui.remoteClick

/**
 * Palette shared by every composable here. VeGoldHi and VeGoldLo form the primary button gradient,
 * and VeInkOnGold is the text and icon tint drawn on that gradient.
 */
private val VeGold = Color(0xFFE8B84B)
private val VeGoldHi = Color(0xFFF0C45C)
private val VeGoldLo = Color(0xFFD9A23A)
private val VeInkOnGold = Color(0xFF2A1D08)
private val VeText = Color(0xFFEDE3D3)
private val VeTitle = Color(0xFFFFF6E1)
private val VeMuted = Color(0xFFC9BBA1)

/**
 * Countdown length in seconds before the hero film starts by itself. The HeroCard progress bar
 * divides by the same value, so the bar and the countdown stay in step.
 */
private const val AUTO_SECONDS = 8

/** Экран после конца видео: следующий доступный видео-фильм крупно,
 *  ниже — плитки других фильмов и кнопки действий. */
@Composable
fun VideoEndScreen(
    filmId: String,
    items: List<Film>,
    onPlay: (Film) -> Unit,
    onReplay: () -> Unit,
    onClose: () -> Unit,
) {
    // The context serves the toasts, VideoPrefs and the downloadFilm call.
    val context = LocalContext.current
    // Крупно — первый фильм с доступным видео (videoAccess и непустой videoUrl).
    val hero = items.firstOrNull { it.videoAccess && it.videoUrl.isNotBlank() }
    // Не больше одного ряда плиток; фильмов без доступа к видео — не больше половины.
    val perRow = if (hero != null) 5 else 6
    // Films without video access are capped at half a row by integer division. With a hero, perRow
    // is 5 and half is 2; without one, perRow is 6 and half is 3.
    val half = perRow / 2
    // Walks items in order, skips the hero by identity and stops once perRow tiles are taken. A
    // film with video access is always added while space remains; one without is added only while
    // fewer than half such films are in. Example with a hero: for [hero, A, B, C, D] where only D
    // has video access, A and B take the two slots for such films, C is skipped and D is added.
    // The list is rebuilt only when items or hero change.
    val others = remember(items, hero) {
        val out = ArrayList<Film>()
        var dia = 0
        for (f in items) {
            if (f === hero) continue
            if (out.size >= perRow) break
            if (f.videoAccess || dia < half) {
                out.add(f)
                if (!f.videoAccess) dia++
            }
        }
        out.toList()
    }

    // Each Offline flow is a map keyed by film id, and only the entries for filmId are used here.
    // Any change to them recomposes the screen, so the download button label stays current.
    val saved by Offline.items.collectAsState()
    val prog by Offline.progress.collectAsState()
    val errs by Offline.errors.collectAsState()
    val meta = saved[filmId]
    val dlProgress = prog[filmId]
    val dlError = errs[filmId]
    // В мобильной сети при wifiOnly первое нажатие «Скачать» только
    // предупреждает, второе — запускает скачивание.
    var meteredWarned by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Ошибка скачивания — тостом, если файла ещё нет.
    LaunchedEffect(dlError) {
        // Runs whenever this film's error value changes. A null error, or a file that is already
        // saved, produces no toast.
        if (dlError != null && meta == null) {
            Toast.makeText(context, "Не скачалось: " + dlError, Toast.LENGTH_LONG).show()
        }
    }

    // Автопродолжение: через AUTO_SECONDS секунд запускает hero-фильм;
    // настройка запоминается в VideoPrefs.
    var auto by remember { mutableStateOf(VideoPrefs.auto(context)) }
    // Counting starts only if auto-continue was on when the screen first composed. After that it
    // follows the switch and is cleared by the hero's cancel button.
    var counting by remember { mutableStateOf(auto) }
    var left by remember { mutableIntStateOf(AUTO_SECONDS) }
    // Keyed on counting and the hero id. Turning counting off cancels this coroutine mid-wait, and
    // turning it back on or getting a different hero restarts it from AUTO_SECONDS. Each pass
    // waits one second and decrements left, so with 8 seconds onPlay fires after eight ticks, when
    // left reaches 0.
    LaunchedEffect(counting, hero?.id) {
        // Nothing counts down without a hero, even with auto-continue on.
        if (!counting || hero == null) return@LaunchedEffect
        left = AUTO_SECONDS
        while (left > 0) {
            delay(1000)
            left--
        }
        onPlay(hero)
    }

    // Начальный фокус: кнопка hero-карточки, а без неё — первая плитка.
    val heroReq = remember { FocusRequester() }
    val firstTileReq = remember { FocusRequester() }
    // The short delay lets the first frame attach the requester before focus is asked for.
    // runCatching absorbs the failure when it is not attached, for example with no hero and no
    // tiles, since firstTileReq then has no node.
    LaunchedEffect(hero?.id) {
        delay(150)
        runCatching { if (hero != null) heroReq.requestFocus() else firstTileReq.requestFocus() }
    }
    // Пульт может вернуть фокус на экран через RemoteMedia.
    DisposableEffect(hero?.id) {
        RemoteMedia.endFocus = {
            runCatching { if (hero != null) heroReq.requestFocus() else firstTileReq.requestFocus() }
        }
        onDispose { RemoteMedia.endFocus = null }
    }

    // Picks the action by priority. An active download does nothing, and an existing file only
    // shows where to delete it. A metered network with wifiOnly set warns once. Otherwise the
    // download starts in the screen's coroutine scope, and the warning flag is reset so a later
    // metered attempt warns again.
    val onDownload: () -> Unit = {
        when {
            dlProgress != null -> {} // уже качается — подсказка в самой кнопке
            meta != null -> Toast.makeText(context,
                "Уже скачано. Удалить можно в Кабинет → Настройки скачивания",
                Toast.LENGTH_LONG).show()
            Offline.wifiOnly && Offline.metered() && !meteredWarned -> {
                meteredWarned = true
                Toast.makeText(context,
                    "Мобильная сеть. Нажмите ещё раз, чтобы скачать",
                    Toast.LENGTH_SHORT).show()
            }
            else -> {
                meteredWarned = false
                Toast.makeText(context,
                    "Скачиваю для просмотра без интернета", Toast.LENGTH_SHORT).show()
                // The coroutine running downloadFilm belongs to rememberCoroutineScope, so it is
                // cancelled if the screen leaves composition.
                scope.launch { downloadFilm(context, filmId) }
            }
        }
    }
    // Progress is a fraction turned into a whole percent by truncation, so 0.457 shows as 45%.
    // Progress is checked first, so it wins over an existing file.
    val downloadText = when {
        dlProgress != null -> "Скачивание " + (dlProgress * 100).toInt() + "%"
        meta != null -> "✓ Скачано"
        else -> "⬇ Скачать"
    }

    // Full-screen overlay. An empty tap detector handles taps on the background, so they trigger
    // nothing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xF2352614), Color(0xF5100C09))))
            .pointerInput(Unit) { detectTapGestures { } },
    ) {
        // Insets keep the content clear of the system bars, and vertical scrolling lets the hero,
        // tiles and buttons overflow short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        // Content is capped at 980 dp and centred by the parent column, and its measured width
        // picks the layout. At 600 dp or more the layout is wide; tiles go 5 across from 900 dp, 3
        // from 600 dp, otherwise 2. Example: at 700 dp the layout is wide with three columns.
        BoxWithConstraints(Modifier.widthIn(max = 980.dp).fillMaxWidth()) {
            val wide = maxWidth >= 600.dp
            val cols = when { maxWidth >= 900.dp -> 5; maxWidth >= 600.dp -> 3; else -> 2 }
            Column(
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Заголовок + свитч автопродолжения.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Смотреть дальше",
                        modifier = Modifier.weight(1f),
                        color = VeTitle,
                        fontSize = 26.sp,
                        fontFamily = FontFamily.Serif,
                    )
                    // Toggling saves the new value and sets counting to match. Switching on
                    // restarts the countdown from the full count, and switching off stops it.
                    AutoSwitch(auto) {
                        auto = !auto
                        VideoPrefs.setAuto(context, auto)
                        counting = auto
                    }
                }

                // Следующее видео — крупно.
                if (hero != null) {
                    // HeroCard gets counting and left as plain values while the countdown runs
                    // here, so cancelling only clears counting in this scope.
                    HeroCard(
                        film = hero,
                        wide = wide,
                        counting = counting,
                        left = left,
                        onPlay = { onPlay(hero) },
                        onCancel = { counting = false },
                        requester = heroReq,
                    )
                }

                if (others.isNotEmpty()) {
                    // The subheading appears only below a hero; without one, the tiles follow the
                    // title directly.
                    if (hero != null) {
                        Text(
                            "Ещё видеодиафильмы",
                            color = VeText,
                            fontSize = 20.sp,
                            fontFamily = FontFamily.Serif,
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Tiles are chunked by the column count. Five tiles at two columns give
                        // rows of 2, 2 and 1.
                        others.chunked(cols).forEachIndexed { ri, row ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                row.forEachIndexed { ci, f ->
                                    val m = when {
                                        // With no hero, the first tile carries firstTileReq, which
                                        // makes it the initial and remote focus target.
                                        hero == null && ri == 0 && ci == 0 ->
                                            Modifier.weight(1f).focusRequester(firstTileReq)
                                        else -> Modifier.weight(1f)
                                    }
                                    EndTile(f, { onPlay(f) }, m)
                                }
                                // Empty weighted spacers fill a short last row, so its tiles keep
                                // the width of a full row's cells.
                                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }

                // Кнопки действий: в ряд на широком экране, столбиком — на узком.
                val actions: @Composable () -> Unit = {
                    EndButton(downloadText, onDownload, primary = false)
                    EndButton("Посмотреть ещё раз", onReplay, primary = false)
                    EndButton("Закрыть", onClose, primary = false)
                }
                if (wide) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.Top,
                    ) { actions() }
                } else {
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) { actions() }
                }
            }
        }
        }
    }
}

/**
 * Featured card for the next film. Cover and details sit side by side when wide and stacked when
 * narrow. While counting, the play button shows the seconds left and a cancel button appears.
 */
@Composable
private fun HeroCard(
    film: Film,
    wide: Boolean,
    counting: Boolean,
    left: Int,
    onPlay: () -> Unit,
    onCancel: () -> Unit,
    requester: FocusRequester,
) {
    val accent = VeGold
    val shape = RoundedCornerShape(18.dp)
    // Полоса прогресса обратного отсчёта: доезжает до 1 за AUTO_SECONDS.
    val fill by animateFloatAsState(
        targetValue = if (counting) (AUTO_SECONDS - left) / AUTO_SECONDS.toFloat() else 0f,
        animationSpec = tween(if (counting) 1000 else 0, easing = LinearEasing),
        label = "countdown",
    )
    // fill is the elapsed share of the countdown: at left = 5 with 8 seconds it targets 3/8 =
    // 0.375. Each one-second linear tween matches one countdown tick. When counting stops, the
    // tween has zero duration, so fill drops to 0 at once.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.linearGradient(listOf(accent.copy(alpha = 0.16f), Color.White.copy(alpha = 0.04f))),
            )
            .border(1.5.dp, accent.copy(alpha = 0.5f), shape),
    ) {
        // Cover and info are lambdas that take a Modifier, so the Row or Column below can place
        // the same content with different sizing.
        val cover: @Composable (Modifier) -> Unit = { m ->
            NetImage(
                coverUrl(film.cover),
                contentDescription = null,
                modifier = m
                    .aspectRatio(4f / 3f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF2A2118)),
                contentScale = ContentScale.Crop,
            )
        }
        val info: @Composable (Modifier) -> Unit = { m ->
            Column(
                modifier = m,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "ДАЛЬШЕ", color = accent, fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold, letterSpacing = 1.6.sp,
                )
                Text(
                    film.title,
                    color = VeTitle,
                    fontSize = 24.sp,
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Bold,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 29.sp,
                )
                // A blank author is skipped entirely instead of leaving an empty line.
                if (film.author.isNotBlank()) {
                    Text(
                        film.author, color = VeMuted, fontSize = 15.sp,
                        fontFamily = FontFamily.Serif, fontStyle = FontStyle.Italic,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Кнопки-пилюли.
                Row(
                    Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // This button carries the requester from VideoEndScreen, so it takes the
                    // initial focus. While counting, its label shows the remaining seconds, for
                    // example "Смотреть · 5".
                    EndButton(
                        if (counting) "Смотреть · $left" else "Смотреть",
                        onClick = onPlay, primary = true,
                        modifier = Modifier.focusRequester(requester), withPlayIcon = true,
                    )
                    // Cancel exists only during the countdown. It clears counting in the caller,
                    // which also hides the bar and this button.
                    if (counting) EndButton("Отмена", onClick = onCancel, primary = false)
                }
            }
        }
        // The wide layout fixes the cover at 260 dp and gives the info column the rest; the narrow
        // layout gives both full width.
        if (wide) {
            Row(
                Modifier.padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) { cover(Modifier.width(260.dp)); info(Modifier.weight(1f).align(Alignment.CenterVertically)) }
        } else {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                cover(Modifier.fillMaxWidth()); info(Modifier.fillMaxWidth())
            }
        }
        // The bar is aligned to the card's bottom edge, and its width is the animated fill
        // fraction of the card.
        if (counting) {
            // Тонкая золотая полоса внизу карточки — обратный отсчёт.
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(fill)
                    .height(4.dp)
                    .background(accent),
            )
        }
    }
}

/**
 * Tile for one other film: the cover with edition badges and a play mark, then the title in up to
 * two lines. The whole tile is a single focus and click target.
 */
@Composable
private fun EndTile(film: Film, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val accent = VeGold
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    // One interaction source feeds both focusable and clickable. Its focus state swaps the
    // zero-width transparent border for a 3 dp accent outline. remoteClick comes before them with
    // the same click handler.
    Column(
        modifier = modifier
            .clip(shape)
            .then(
                if (focused) Modifier.border(3.dp, accent, shape)
                else Modifier.border(0.dp, Color.Transparent, shape),
            )
            .remoteClick(onClick)
            .focusable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.fillMaxWidth()) {
            NetImage(
                coverUrl(film.cover),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF2A2118)),
                contentScale = ContentScale.Crop,
            )
            // Бейджи изданий поверх обложки.
            Box(Modifier.padding(8.dp)) {
                // LocalVideoFilter is set to true only for the badges inside this tile.
                CompositionLocalProvider(LocalVideoFilter provides true) {
                    EditionBadgesRow(film, 20.dp)
                }
            }
            // Round play mark drawn over the cover in its bottom-end corner.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color(0xB8140F0A))
                    .border(1.5.dp, VeGoldHi.copy(alpha = 0.7f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { IconPlay(VeGoldHi, Modifier.size(14.dp)) }
        }
        Text(
            film.title,
            color = VeText,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 17.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 2.dp),
        )
    }
}

/**
 * Pill button shared by the hero card and the action row. Primary uses the gradient with dark
 * text; the others use a faint translucent fill with light text. Focus shows as a white 3 dp
 * border.
 */
@Composable
private fun EndButton(
    text: String,
    onClick: () -> Unit,
    primary: Boolean,
    modifier: Modifier = Modifier,
    withPlayIcon: Boolean = false,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(10.dp)
    val bg = if (primary) {
        Modifier.background(Brush.linearGradient(listOf(VeGoldHi, VeGoldLo)), shape)
    } else {
        Modifier.background(Color.White.copy(alpha = 0.08f), shape)
    }
    Row(
        modifier = modifier
            .heightIn(min = 46.dp)
            .clip(shape)
            .then(bg)
            .then(
                when {
                    // Focus outranks style: a focused button of either kind gets the 3 dp white
                    // border. Otherwise primary gets a transparent border and secondary a faint
                    // white one, both 1.5 dp.
                    focused -> Modifier.border(3.dp, Color.White, shape)
                    primary -> Modifier.border(1.5.dp, Color.Transparent, shape)
                    else -> Modifier.border(1.5.dp, Color.White.copy(alpha = 0.22f), shape)
                },
            )
            .remoteClick(onClick)
            .focusable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (withPlayIcon) {
            // The icon uses the primary text tint, and the only caller that passes withPlayIcon is
            // the hero's primary button.
            IconPlay(VeInkOnGold, modifier = Modifier.size(18.dp))
        }
        Text(
            text,
            color = if (primary) VeInkOnGold else VeText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/** Тумблер «Автопродолжение» + подпись, в одном тап-блоке (вся строка фокусируется). */
@Composable
private fun AutoSwitch(on: Boolean, onToggle: () -> Unit) {
    // Focus and click handling mirror EndTile. One interaction source is shared, the white border
    // shows only while focused, and the whole row calls onToggle.
    val accent = VeGold
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .clip(shape)
            .then(
                if (focused) Modifier.border(3.dp, Color.White, shape)
                else Modifier.border(0.dp, Color.Transparent, shape),
            )
            .remoteClick(onToggle)
            .focusable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onToggle)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Автопродолжение",
            color = Color(0xFFD9CDB6),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // Сам трек тумблера.
        Box(
            Modifier
                .size(width = 42.dp, height = 24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (on) accent else Color.White.copy(alpha = 0.18f)),
        ) {
            // The 18 dp knob sits 3 dp from one edge of the 42 dp track. Its start padding is 21
            // dp (42 − 18 − 3) when on and 3 dp when off.
            Box(
                Modifier
                    .padding(start = if (on) 21.dp else 3.dp, top = 3.dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(if (on) VeInkOnGold else Color.White),
            )
        }
    }
}
