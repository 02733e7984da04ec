/*
 * The reader: a film's frames one at a time, full screen. Taps on the side thirds and swipes page,
 * the progress slider jumps, the caption comes from the frame's text. Frames come from the card
 * (a preview), from the downloaded copy, or from the server. The settings panel switches the
 * paper/dark theme, the saturation, the caption font and the joining of its lines.
 */
package pro.lorsavel.app.reader

import android.app.Activity
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.CancellationException
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Frame
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.filmcard.CardButton
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.ui.EnhanceCache
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.RemoteMedia
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.paperBg
import pro.lorsavel.app.ui.paperInk
import pro.lorsavel.app.ui.readerDarkBg
import pro.lorsavel.app.ui.readerDarkInk

/** Следующий кадр, а с последнего — конец диафильма. */
internal fun goNext(
    index: State<Int>,
    total: State<Int>,
    onIndexChange: State<(Int) -> Unit>,
    onFinished: State<() -> Unit>,
) {
    if (index.value < total.value - 1) onIndexChange.value(index.value + 1) else onFinished.value()
}

/** Шрифты подписи по номеру fontFamily (0..3). */
private val readerFonts = listOf(FontFamily.Default, FontFamily.Serif, FontFamily.Monospace, FontFamily.Cursive)

@Composable
fun ReaderScreen(
    state: MainActivity.ReaderState,
    onFrames: (List<Frame>) -> Unit,
    onIndexChange: (Int) -> Unit,
    onFinished: () -> Unit,
    onSat: (Int) -> Unit,
    onFontFamily: (Int) -> Unit,
    onClose: () -> Unit,
    onHome: () -> Unit,
) {
    val film = state.film
    val ctx = LocalContext.current
    val view = LocalView.current
    var failed by remember(film.id) { mutableStateOf<String?>(null) }
    var dark by rememberSaveable { mutableStateOf(false) }
    var flatten by rememberSaveable { mutableStateOf(true) }
    var settings by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // Кадры: превью из карточки, иначе скачанная копия, иначе сервер (403 без доступа).
    LaunchedEffect(film.id) {
        if (state.frames.isNotEmpty()) return@LaunchedEffect
        try {
            onFrames(Offline.meta(film.id)?.takeIf { it.done }?.frames ?: Api.service.frames(film.id).frames)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed = Api.errorText(e)
        }
    }
    DisposableEffect(film.id) {
        Offline.viewing = film.id
        ViewingResetEffect(film.id)
    }
    // Полноэкранный режим на время чтения.
    DisposableEffect(Unit) {
        val window = (ctx as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        if (window != null) WindowCompat.setDecorFitsSystemWindows(window, false)
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        WindowRestoreEffect(window, controller)
    }
    DisposableEffect(Unit) {
        RemoteMedia.menuToggle = { settings = !settings }
        onDispose { RemoteMedia.menuToggle = null }
    }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    val total = state.total
    val index = state.index
    val frame = state.frames.getOrNull(index)
    val latestIndex = rememberUpdatedState(index)
    val latestTotal = rememberUpdatedState(total)
    val latestOnIndexChange = rememberUpdatedState(onIndexChange)
    val latestOnFinished = rememberUpdatedState(onFinished)
    val tapHandler = remember { ReaderScreenTapHandler(latestOnIndexChange, latestIndex, latestTotal, latestOnFinished) }
    val dragHandler = remember { ReaderScreenDragHandler(latestIndex, latestOnIndexChange, latestTotal, latestOnFinished) }
    val inkc = if (dark) readerDarkInk else paperInk

    LaunchedEffect(index, state.sat, state.frames) {
        EnhanceCache.prefetch(state.frames.drop(index + 1).take(2).map { coverUrl(it.readerImage(false)) }, state.sat, ctx)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(if (dark) readerDarkBg else paperBg)
            // The empty pointerInput keeps taps on the reader from reaching the screen under it.
            .pointerInput(Unit) {}
            .focusRequester(focus)
            .onKeyEvent { event ->
                val key = event.nativeKeyEvent
                if (key.action != KeyEvent.ACTION_DOWN) return@onKeyEvent false
                when (key.keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> { onIndexChange((index - 1).coerceAtLeast(0)); true }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { goNext(latestIndex, latestTotal, latestOnIndexChange, latestOnFinished); true }
                    KeyEvent.KEYCODE_MENU -> { settings = !settings; true }
                    else -> false
                }
            }
            .focusable(),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            ReaderIconButton("Назад", ComposableSingletons.backIcon, inkc, onClose)
            Text(
                film.title, Modifier.weight(1f).padding(horizontal = 8.dp), color = inkc, fontSize = 17.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            ReaderIconButton("Домой", ComposableSingletons.homeIcon, inkc, onHome)
            ReaderIconButton("Настройки", ComposableSingletons.settingsIcon, inkc) { settings = !settings }
        }
        Box(
            Modifier.fillMaxWidth().weight(1f).pointerInput(Unit, tapHandler).pointerInput(Unit, dragHandler),
            contentAlignment = Alignment.Center,
        ) {
            when {
                frame != null -> NetImage(
                    coverUrl(frame.readerImage(false)), "Кадр ${index + 1}", Modifier.fillMaxSize(),
                    ContentScale.Fit, sat = state.sat,
                )
                failed != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Не удалось загрузить кадры: $failed", color = inkc, fontSize = 18.sp, textAlign = TextAlign.Center)
                    TextButton(onClick = onClose, content = ComposableSingletons.backLabel)
                }
                else -> CircularProgressIndicator(color = beam)
            }
        }
        val text = frame?.texts?.let { it["ru"] ?: it.values.firstOrNull() }.orEmpty()
        if (text.isNotBlank()) {
            Text(
                readerCaption(text, flatten), Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                color = inkc, fontSize = 19.sp, lineHeight = 25.sp, textAlign = TextAlign.Center,
                fontFamily = readerFonts[state.fontFamily.coerceIn(0, 3)],
            )
        }
        if (state.preview && state.cta.isNotBlank() && index == total - 1) {
            CardButton(state.cta, Modifier.fillMaxWidth().padding(horizontal = 16.dp), click = onClose)
        }
        ReaderSlider(index, total, inkc, latestIndex, latestTotal, latestOnIndexChange)
        if (settings) {
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ReaderIconButton("Тема", ComposableSingletons.themeIcon, inkc) { dark = !dark }
                ReaderIconButton("Насыщенность ${state.sat}", ComposableSingletons.sunIcon, inkc) {
                    onSat(if (state.sat >= 200) 0 else (state.sat / 50 + 1) * 50)
                }
                Text("${state.sat}%", color = inkc, fontSize = 14.sp)
                ReaderIconButton("Шрифт", ComposableSingletons.textSizeIcon, inkc) { onFontFamily((state.fontFamily + 1) % 4) }
                ReaderIconButton("Строки подписи", ComposableSingletons.textLinesIcon, inkc) { flatten = !flatten }
            }
        }
    }
}

/** Ползунок кадров: касание или перетаскивание ползунка выбирает кадр, когда палец отпущен. */
@Composable
private fun ReaderSlider(
    index: Int,
    total: Int,
    inkc: Color,
    latestIndex: State<Int>,
    latestTotal: State<Int>,
    latestOnIndexChange: State<(Int) -> Unit>,
) {
    val dragFraction = remember { mutableStateOf<Float?>(null) }
    val fraction = if (total > 1) index / (total - 1f) else 0f
    val latestPrev = rememberUpdatedState { latestOnIndexChange.value((index - 1).coerceAtLeast(0)) }
    val drag = remember(fraction) { SliderDragHandler(fraction, latestPrev, dragFraction) }
    val tap = remember { SliderTapHandler(dragFraction) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        BoxWithConstraints(
            Modifier
                .weight(1f)
                .height(32.dp)
                .semantics { contentDescription = "Перейти к кадру" }
                .pointerInput(fraction, drag)
                .pointerInput(Unit, tap)
                .pointerInput(Unit) {
                    // После касания или перетаскивания: выбранная позиция становится кадром.
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent(PointerEventPass.Final)
                        } while (event.changes.any { it.pressed })
                        dragFraction.value?.let { f ->
                            val w = size.width.toFloat()
                            readerFrameAt(f * w, w, latestTotal.value)?.let { latestOnIndexChange.value(it) }
                            dragFraction.value = null
                        }
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            val shown = dragFraction.value ?: fraction
            Box(Modifier.fillMaxWidth().height(4.dp).background(inkc.copy(alpha = 0.25f)))
            Box(Modifier.fillMaxWidth(shown).height(4.dp).background(beam))
            Box(Modifier.offset(x = maxWidth * shown - 8.dp).size(16.dp).clip(CircleShape).background(beam))
        }
        Text(if (total > 0) "${index + 1} / $total" else "", Modifier.padding(start = 10.dp), color = inkc, fontSize = 14.sp)
    }
}

/** Кнопка-иконка панели читателя; иконка рисуется цветом [tint]. */
@Composable
private fun ReaderIconButton(label: String, icon: @Composable (tint: Color) -> Unit, tint: Color, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(CircleShape).semantics { contentDescription = label }.clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { icon(tint) }
}
