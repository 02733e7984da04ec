/*
 * The film card: the film's details from the server, the favourite star, the rating, the typo
 * report, buying the film's set (PayQrOverlay while a pay link is open), the watch choice (slides,
 * own or a friend's voice-over, video), the preview strip, on a phone the action tiles, the set's contents and related films. On a
 * phone it is one scrolling column; on a TV the cover stands on the left and the strip gets ‹ ›
 * arrows.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.FilmDetail
import pro.lorsavel.app.data.Frame
import pro.lorsavel.app.data.VoiceSavedItem
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.EditionBadgesRow
import pro.lorsavel.app.ui.FilmTile
import pro.lorsavel.app.ui.IconStar
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.OfflineIconButton
import pro.lorsavel.app.ui.PayQrOverlay
import pro.lorsavel.app.ui.RatingBadge
import pro.lorsavel.app.ui.StarGold
import pro.lorsavel.app.ui.VideoPlusDialog
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.surface

/**
 * All per-film state is keyed on film.id, so a different film starts again with no detail, no pay
 * link and no open dialogs. The effect loads the detail and friend voices. Until the detail
 * arrives, only a back button and a spinner are shown. After that, the star, info and cover pieces
 * are built once and arranged for a TV or a phone, and the dialogs are drawn last so they cover
 * the layout.
 */
@Composable
fun FilmCardScreen(
    film: Film,
    isTv: Boolean,
    onClose: () -> Unit,
    onWatch: (startAt: Int, frames: List<Frame>, source: String, cta: String) -> Unit,
    onPlayVideo: (url: String, title: String) -> Unit,
    onOpenPlus: () -> Unit,
    onRecordVoice: () -> Unit,
    onOpenDiscussion: () -> Unit,
    onOpenColorings: () -> Unit,
    onOpenFilm: (Film) -> Unit,
    /** Opens the voice-over player: "own" or "share:<token>" (a friend's voice). */
    onListenVoice: (mode: String) -> Unit = {},
) {
    // The context is handed to the actions that show toasts.
    val ctx = LocalContext.current
    // The pieces show toasts, so their coroutines stay on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Reading detail.value during composition ties the screen to it, so every reload or rating
    // update recomposes the card.
    val detail = remember(film.id) { mutableStateOf<FilmDetail?>(null) }
    val payUrl = remember(film.id) { mutableStateOf<String?>(null) }
    val buyBusy = remember(film.id) { mutableStateOf(false) }
    // Starts false and is set from the loaded detail; the star flips it optimistically.
    val isFav = remember(film.id) { mutableStateOf(false) }
    // hasVoice and friendVoices are passed as holders to the watch checks, and WatchChoiceDialog
    // reads their values.
    val hasVoice = remember(film.id) { mutableStateOf(false) }
    val friendVoices = remember(film.id) { mutableStateOf<List<VoiceSavedItem>>(emptyList()) }
    val watchChoiceOpen = remember(film.id) { mutableStateOf(false) }
    val videoPlusOpen = remember(film.id) { mutableStateOf(false) }
    val reportOpen = remember(film.id) { mutableStateOf(false) }
    // Shared by PreviewStrip's LazyRow and its TV arrow buttons, so the arrows scroll that row.
    val framesState = rememberLazyListState()
    // Attached to whichever main action FilmCardInfo shows (watch, buy or Диафильм+), so on a TV
    // the first focus lands on it.
    val first = remember { FocusRequester() }

    // The steps run in order. The favourite flag is copied only after the detail loads, and if the
    // detail stays null the flag stays false.
    LaunchedEffect(film.id) {
        ReloadFilmDetailAction(film, detail)()
        detail.value?.let { isFav.value = it.isFav }
        // runCatching keeps a requester that is not yet attached from throwing out of the effect
        // and skipping the friend-voices load below.
        if (isTv) runCatching { first.requestFocus() }
        // Keeps only this film's voices that are not revoked. Any failure gives an empty list, so
        // no friend buttons appear.
        friendVoices.value = runCatching { Api.service.voiceSaved().items.filter { it.filmHash == film.id && !it.revoked } }
            .getOrDefault(emptyList())
    }

    val d = detail.value
    // The empty pointerInput keeps taps on the card from reaching the catalog under it.
    Box(Modifier.fillMaxSize().background(bg).pointerInput(Unit) {}) {
        // The spinner stays up for as long as the detail is null.
        if (d == null) {
            Column(Modifier.padding(16.dp)) {
                BackButtonCard(onClose)
                Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = beam) }
            }
        } else {
            // A non-blank video URL selects the check that also offers video.
            val videoOk = d.videoUrl.isNotBlank()
            // The check runs in the main-thread scope. The explicit Unit makes this lambda () ->
            // Unit instead of returning the Job, which matches FilmCardInfo's parameter.
            val startWatch = {
                val check: suspend (CoroutineScope) -> Unit =
                    if (videoOk) VideoWatchChoiceCheck(film, videoOk, onWatch, hasVoice, friendVoices, watchChoiceOpen)
                    else WatchChoiceCheck(film, onWatch, hasVoice, friendVoices, watchChoiceOpen)
                scope.launch { check(this) }
                Unit
            }
            // buyBusy is set before the launch, so a second tap during the request does nothing.
            // The holder is passed on to PurchaseFilmAction, and nothing here sets it back.
            val buy = {
                if (!buyBusy.value) {
                    buyBusy.value = true
                    scope.launch { PurchaseFilmAction(film, ctx, detail, payUrl, buyBusy)() }
                }
            }
            // The offline button is enabled only when there is a video and video access. The
            // star's description follows isFav, so it reads "remove" while the film is a
            // favourite.
            val star: @Composable () -> Unit = {
                OfflineIconButton(film, videoOk && d.videoAccess, isTv)
                Spacer(Modifier.width(10.dp))
                CardIconButton(
                    glyphContent = { StarIconSlot(isFav)(it) },
                    modifier = Modifier.semantics { contentDescription = if (isFav.value) "Убрать из избранного" else "В избранное" },
                    isTv = isTv,
                    onClick = { scope.launch { toggleFavorite(film.id, isFav, ctx) } },
                )
            }
            // The order of the calls below is the order of the sections on screen, and the same
            // order is used on both layouts.
            val info: @Composable () -> Unit = {
                FilmCardInfo(d, film, isTv, first, startWatch, buy, buyBusy.value, onOpenPlus)
                PreviewStrip(d, isTv, framesState, onWatch)
                RatingRow(d) { n ->
                    scope.launch {
                        // Only the three rating fields are merged into the current detail. If the
                        // detail has become null, it stays null.
                        rateFilm(film.id, n, { r -> detail.value = detail.value?.copy(ratingAvg = r.ratingAvg, ratingCount = r.ratingCount, myRating = r.myRating) }, ctx)
                    }
                }
                if (!isTv) {
                    // weight(1f) shares the row equally among the tiles that are shown. For
                    // example, with no questions and no colorings the voice tile takes the full
                    // width; with all three, each takes a third.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PhoneActionTile("Озвучить", Modifier.weight(1f), FilmCardScreenLambdas.micIcon, onRecordVoice)
                        if (d.questionsCount > 0) PhoneActionTile("Вопросы", Modifier.weight(1f), FilmCardScreenLambdas.discussionIcon, onOpenDiscussion)
                        if (d.coloringsCount > 0) PhoneActionTile("Раскраски", Modifier.weight(1f), FilmCardScreenLambdas.paletteIcon, onOpenColorings)
                    }
                }
                if (d.descr.isNotBlank()) Text(d.descr, color = ink, fontSize = 16.sp)
                if (d.bundleItems.isNotEmpty()) {
                    Text("В наборе", color = ink, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    // Each item of the set is listed as a bullet with its title.
                    d.bundleItems.forEach { Text("• ${it.title}", color = ink, fontSize = 15.sp) }
                }
                CardButton("Сообщить об опечатке", click = { reportOpen.value = true })
                if (d.related.isNotEmpty()) {
                    Text("Похожие диафильмы", color = ink, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each tile looks up its film by index in d.related.
                        items(d.related.size) { i ->
                            val f = d.related[i]
                            FilmTile(f, onClick = { onOpenFilm(f) }, modifier = Modifier.width(if (isTv) 180.dp else 130.dp), isTv = isTv)
                        }
                    }
                }
            }
            // Falls back to the list film's cover when the detail's cover is blank.
            val cover: @Composable (Modifier) -> Unit = { m ->
                NetImage(coverUrl(d.cover.ifBlank { film.cover }), d.title, m.clip(RoundedCornerShape(16.dp)), ContentScale.Fit)
            }
            // TV: the left column takes 38% (back, star, a 3:4 portrait cover) and the right 62%
            // scrolls on its own. Phone: a single scrolling column with a wide 1.33 cover above
            // the info.
            if (isTv) {
                Row(Modifier.fillMaxSize().padding(32.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                    Column(Modifier.weight(0.38f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            BackButtonCard(onClose); Spacer(Modifier.weight(1f)); star()
                        }
                        cover(Modifier.fillMaxWidth().aspectRatio(0.75f))
                    }
                    Column(Modifier.weight(0.62f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) { info() }
                }
            } else {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BackButtonCard(onClose); Spacer(Modifier.weight(1f)); star()
                    }
                    cover(Modifier.fillMaxWidth().aspectRatio(1.33f))
                    info()
                }
            }

            // Drawn after the layout inside the same Box, so the dialog covers the card.
            if (watchChoiceOpen.value) {
                WatchChoiceDialog(film, d, hasVoice.value, friendVoices.value, onDismiss = { watchChoiceOpen.value = false }) { choice ->
                    watchChoiceOpen.value = false
                    // The order matters. "video" and "own" are tested before the general non-empty
                    // case, or they would be taken as share tokens. The empty choice opens slides
                    // at 0 with no frames, source or call to action.
                    when {
                        // A Plus-only video without access shows the Диафильм+ dialog instead of
                        // playing.
                        choice == "video" -> if (d.videoPlusOnly && !d.videoAccess) videoPlusOpen.value = true else onPlayVideo(d.videoUrl, d.title)
                        choice == "own" -> scope.launch { OwnVoicePrefRequest(film)(this); onListenVoice("own") }
                        // Any other non-empty choice is a friend's token. It is saved as the
                        // preference and then opens the player with the mode "share:<token>".
                        choice.isNotEmpty() -> scope.launch { TokenVoicePrefRequest(film, choice)(this); onListenVoice("share:$choice") }
                        else -> onWatch(0, emptyList(), "", "")
                    }
                }
            }
            if (videoPlusOpen.value) {
                // "More info" closes the dialog before opening Диафильм+.
                VideoPlusDialog(d.title, 0, onInfo = { videoPlusOpen.value = false; onOpenPlus() }, onClose = { videoPlusOpen.value = false })
            }
            if (reportOpen.value) ReportDialog(film, onClose = { reportOpen.value = false })
            // The overlay stays open while payUrl is set. isPaid checks the film's access on the
            // server. Both a payment and a close reload the detail so the card shows the new
            // access, and closing also clears the link.
            payUrl.value?.let { url ->
                PayQrOverlay(
                    title = "Покупка «${d.title}»",
                    url = url,
                    isPaid = { Api.service.filmDetail(film.id).access },
                    onPaid = { scope.launch { ReloadFilmDetailAction(film, detail)() } },
                    onClose = { payUrl.value = null; scope.launch { ReloadFilmDetailAction(film, detail)() } },
                )
            }
        }
    }
}

/** Title, badges, rating, price and the main action: watch when open, else buy or Диафильм+. */
@Composable
private fun FilmCardInfo(
    d: FilmDetail,
    film: Film,
    isTv: Boolean,
    first: FocusRequester,
    startWatch: () -> Unit,
    buy: () -> Unit,
    buyBusy: Boolean,
    onOpenPlus: () -> Unit,
) {
    // Badges and rating come from a copy of the list film that carries the detail's edition, video
    // and rating values.
    val shown = film.copy(
        hasBasic = d.hasBasic, hasHd = d.hasHd, videoUrl = d.videoUrl, videoPlusOnly = d.videoPlusOnly,
        ratingAvg = d.ratingAvg, ratingCount = d.ratingCount,
    )
    Text(d.title, color = ink, fontSize = if (isTv) 30.sp else 24.sp, fontWeight = FontWeight.Bold)
    // Joins the non-blank author and artist with " · ", for example "A · B". With one of them
    // blank only the other is shown, and with both blank there is no line.
    val byline = listOf(d.author, d.artist).filter { it.isNotBlank() }.joinToString(" · ")
    if (byline.isNotBlank()) Text(byline, color = muted, fontSize = 15.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        EditionBadgesRow(shown, 24.dp)
        RatingBadge(shown, 24.dp)
        if (d.ratingCount > 0) Text("оценок: ${d.ratingCount}", color = muted, fontSize = 14.sp)
    }
    // A positive salePrice wins. For example, salePrice 0 and price 150 give 150.0, shown as "150
    // ₽"; a salePrice of 99.5 rounds to 100.
    val price = if (d.salePrice > 0) d.salePrice else d.price.toDouble()
    // Access is tested first, so an open film always gets "Смотреть", even if it is Plus-only or a
    // cartoon. Otherwise a Plus-only film or a cartoon gets the promo, and everything else gets
    // the buy button.
    when {
        d.access -> CardButton("Смотреть", Modifier.fillMaxWidth().focusRequester(first), click = startWatch)
        d.fullPlusOnly || d.filmType == "cartoon" -> PlusPromo(first, onOpenPlus)
        else -> {
            // For example, 20 gives " (−20%)"; 0 or less gives no suffix.
            val discount = if (d.discountPercent > 0) " (−${d.discountPercent}%)" else ""
            CardButton(
                if (buyBusy) "…" else "Купить набор за ${price.roundToInt()} ₽$discount",
                Modifier.fillMaxWidth().focusRequester(first),
                click = buy,
            )
        }
    }
}

/** Диафильм+ for a film open only by subscription: how many HD films it holds and a few covers. */
@Composable
private fun PlusPromo(first: FocusRequester, onOpenPlus: () -> Unit) {
    // Fills PlusPromoData only while it is empty. A failed count stays null and a failed cover
    // load stays empty, so both are tried again the next time the promo is composed.
    LaunchedEffect(Unit) {
        if (PlusPromoData.count == null) PlusPromoData.count = runCatching { Api.service.plusStats().hdCount }.getOrNull()
        if (PlusPromoData.covers.isEmpty()) {
            PlusPromoData.covers = runCatching { Api.service.films(edition = "hd", limit = 3).films.map { it.cover } }.getOrDefault(emptyList())
        }
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val count = PlusPromoData.count
        Text(
            "Этот диафильм — в подписке Диафильм+" + if (count != null) " (HD-диафильмов: $count)" else "",
            color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // At most three covers, since the request asks for limit = 3.
            PlusPromoData.covers.forEach { NetImage(coverUrl(it), null, Modifier.size(72.dp, 96.dp).clip(RoundedCornerShape(8.dp))) }
        }
        // Carries the first-focus requester, so on a TV the promo's button is focused first.
        CardButton("Подробнее о Диафильм+", Modifier.fillMaxWidth().focusRequester(first), click = onOpenPlus)
    }
}

/** The preview frames; on a TV with ‹ › arrows. Open films read from the tapped frame, others see the preview. */
@Composable
private fun PreviewStrip(
    d: FilmDetail,
    isTv: Boolean,
    framesState: androidx.compose.foundation.lazy.LazyListState,
    onWatch: (startAt: Int, frames: List<Frame>, source: String, cta: String) -> Unit,
) {
    val preview = d.preview
    // With no preview frames, nothing is drawn, arrows included.
    if (preview.isEmpty()) return
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val price = if (d.salePrice > 0) d.salePrice else d.price.toDouble()
    // The price text is passed on only when the film is not open; for an open film it is empty.
    val comparePriceText = if (d.access) "" else "Купить набор за ${price.roundToInt()} ₽"
    // The item content is rebuilt only when the frames, the callback, the price text or the access
    // change. The restored preview is shown only without access.
    val content = remember(preview, onWatch, comparePriceText, d.access) {
        FilmCardItemContent(preview, onWatch, preview, comparePriceText, showRestoredPreview = !d.access)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The ‹ and › buttons exist only on a TV and scroll the shared framesState.
        if (isTv) CardIconButton({ c -> Text("‹", color = c, fontSize = 28.sp) }, isTv = true) { scope.launch { ScrollToPreviousFrame(framesState)() } }
        LazyRow(Modifier.weight(1f), state = framesState, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The key joins the index and the frame's image, for example "3:a.jpg", so repeated
            // images still get distinct keys.
            items(
                preview.size,
                key = ItemKeyFunction({ i, f -> "$i:${(f as Frame).image}" }, preview),
                contentType = ItemContentTypeFunction(preview),
            ) { i -> content(this, i) }
        }
        if (isTv) CardIconButton({ c -> Text("›", color = c, fontSize = 28.sp) }, isTv = true) { scope.launch { ScrollToNextFrame(framesState, preview)() } }
    }
}

/** Five stars: the user's own rating, tap one to rate. */
@Composable
private fun RatingRow(d: FilmDetail, onRate: (Int) -> Unit) {
    // Stars 1 to n are filled up to the user's rating: myRating 3 fills three, and 0 fills none.
    // Each star sits in a 40dp tap box around a 30dp icon.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Ваша оценка:", color = ink, fontSize = 15.sp)
        (1..5).forEach { n ->
            Box(Modifier.size(40.dp).semantics { contentDescription = "Оценить на $n" }.clickable { onRate(n) }, contentAlignment = Alignment.Center) {
                IconStar(n <= d.myRating, StarGold, Modifier.size(30.dp))
            }
        }
    }
}

/** Slides, the own voice-over, a friend's, or the video. "" = slides, "own", a share token, "video". */
@Composable
private fun WatchChoiceDialog(
    film: Film,
    d: FilmDetail,
    hasVoice: Boolean,
    friendVoices: List<VoiceSavedItem>,
    onDismiss: () -> Unit,
    onChoose: (String) -> Unit,
) {
    // The own-voice button appears only when hasVoice is true, and the video button only when
    // there is a non-blank URL. Each friend voice passes its token as the choice.
    CardOverlay(onDismiss) {
        Text(film.title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        CardButton("Слайды", Modifier.fillMaxWidth(), click = { onChoose("") })
        if (hasVoice) CardButton("Со своей озвучкой", Modifier.fillMaxWidth(), click = { onChoose("own") })
        friendVoices.forEach { v -> CardButton("Озвучка: ${v.author}", Modifier.fillMaxWidth(), click = { onChoose(v.token) }) }
        if (d.videoUrl.isNotBlank()) CardButton("Видео", Modifier.fillMaxWidth(), click = { onChoose("video") })
        CardButton("Отмена", Modifier.fillMaxWidth(), click = onDismiss)
    }
}

/** The typo report: a text with an example as its hint, sent by sendTextReport. */
@Composable
private fun ReportDialog(film: Film, onClose: () -> Unit) {
    // The text and busy state live only while the dialog is shown, so reopening it starts empty.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val text = remember { mutableStateOf("") }
    val busy: MutableState<Boolean> = remember { mutableStateOf(false) }
    CardOverlay(onClose) {
        Text("Опечатка в «${film.title}»", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), placeholder = FilmCardScreenLambdas.exampleText)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CardButton("Отмена", click = onClose)
            // busy is set before the launch, so repeated taps do not send twice. sendTextReport
            // receives both the holder and onClose.
            CardButton(if (busy.value) "…" else "Отправить", click = {
                if (!busy.value) {
                    busy.value = true
                    scope.launch { sendTextReport(film.id, text.value, ctx, onClose, busy) }
                }
            })
        }
    }
}

/** A window over the card: a dimmed backdrop that closes it, and a panel. */
@Composable
private fun CardOverlay(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // A tap on the dimmed backdrop dismisses, with no ripple.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The panel's empty clickable takes taps inside it, so they never reach the backdrop's
        // dismiss. The width is capped at 480dp.
        Column(
            Modifier.widthIn(max = 480.dp).padding(24.dp).clip(RoundedCornerShape(16.dp)).background(bg)
                .clickable(remember { MutableInteractionSource() }, null) {}.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { content() }
    }
}
