/*
 * The voice-over player: the film's frames follow a voice-over's timings while its audio plays.
 * The mode says whose voice-over: "share:<token>" a shared link (saved to favourites, reported),
 * "family:<uid>" a family member's, anything else the user's own. Left and right step frames; in
 * auto mode the frames follow the audio, otherwise the audio stops at the end of each frame. On a
 * TV select opens a menu (saturation, volume, auto, close); the phone remote sets the saturation.
 */
package pro.lorsavel.app.voice

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.Frame
import pro.lorsavel.app.data.FramesResponse
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.VoiceShareData
import pro.lorsavel.app.data.VoiceShareTimings
import pro.lorsavel.app.data.VoiceTiming
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.EnhanceCache
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.RemoteMedia
import pro.lorsavel.app.ui.remoteClick
import retrofit2.HttpException

/** What the player plays: the audio's address, its timings and whose voice it is. */
private class VoiceTrack(val audioUrl: String, val timings: List<VoiceTiming>, val author: String)

@Composable
fun VoicePlayerScreen(film: Film, mode: String, onClose: () -> Unit, onFinished: () -> Unit = {}) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val isTv = remember {
        (ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
    // Toasts follow the network calls, so the screen's coroutines stay on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val shareToken = mode.removePrefix("share:").takeIf { mode.startsWith("share:") }
    val frames = remember { mutableStateOf<List<Frame>>(emptyList()) }
    val track = remember { mutableStateOf<VoiceTrack?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    val shareData = remember { mutableStateOf<VoiceShareData?>(null) }
    val saved = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val ready = remember { mutableStateOf(false) }
    val auto = remember { mutableStateOf(true) }
    val idx = remember { mutableIntStateOf(0) }
    val sat = remember { mutableIntStateOf(100) }
    val volume = remember { mutableIntStateOf(100) }
    val menuOpen = remember { mutableStateOf(false) }
    val menuRow = remember { mutableIntStateOf(0) }
    // [0] is set while a seek runs, so the position of before the seek does not move the frame back.
    val seekFlag = remember { BooleanArray(1) }
    val focus = remember { FocusRequester() }
    val latestOnFinished = rememberUpdatedState(onFinished)

    LaunchedEffect(film.id, mode) {
        try {
            val t = when {
                shareToken != null -> {
                    val sd = runCatching { fetchVoiceShare(shareToken) }.getOrElse { e ->
                        // A saved friend's voice plays offline; a revoked link does not.
                        if (e is HttpException || e is CancellationException) throw e
                        Offline.friends.value[shareToken]?.let { f ->
                            VoiceShareData(f.token, f.filmHash, film.title, f.author, f.audio, f.duration,
                                VoiceShareTimings(f.basic, f.hd), f.updatedAt, saved = true)
                        } ?: throw e
                    }
                    shareData.value = sd
                    saved.value = sd.saved
                    val fr = Offline.meta(film.id)?.takeIf { it.done }?.let { m -> FramesResponse(m.frames, m.edition) }
                        ?: Api.service.frames(film.id, shareToken)
                    frames.value = fr.frames
                    VoiceTrack(sd.audioUrl, if (fr.edition == "hd") sd.timings.hd.ifEmpty { sd.timings.basic } else sd.timings.basic.ifEmpty { sd.timings.hd }, sd.author)
                }
                mode.startsWith("family:") -> {
                    val fv = Api.service.voiceFamilyGet(film.id, mode.removePrefix("family:"))
                    frames.value = Offline.meta(film.id)?.takeIf { it.done }?.frames ?: Api.service.frames(film.id).frames
                    VoiceTrack(fv.audioUrl, fv.timings, fv.author)
                }
                else -> {
                    val local = Offline.meta(film.id)?.takeIf { it.done }
                    val st = runCatching { Api.service.voiceStatus(film.id) }.getOrElse { e -> local?.voice ?: throw e }
                    frames.value = local?.frames ?: Api.service.frames(film.id).frames
                    VoiceTrack(st.audioUrl, st.timings, "")
                }
            }
            if (t.audioUrl.isBlank()) failed.value = "Озвучка ещё не готова" else track.value = t
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed.value = if (e is HttpException && e.code() == 410) "Автор отозвал эту озвучку" else Api.errorText(e)
        }
    }

    val timings = track.value?.timings.orEmpty()
    val spans = remember(frames.value, timings) { frameSpans(frames.value, timings) }
    val starts = spans.first
    val ends = spans.second

    // The audio: prepared in the background, started at the current frame once ready.
    DisposableEffect(track.value) {
        val url = track.value?.audioUrl
        if (url != null) {
            val mp = MediaPlayer()
            player.value = mp
            mp.setOnPreparedListener { p ->
                ready.value = true
                p.setVolume(volume.intValue / 100f, volume.intValue / 100f)
                starts.getOrNull(idx.intValue)?.let { p.seekTo((it * 1000).toInt()) }
                p.start()
            }
            mp.setOnSeekCompleteListener { seekFlag[0] = false }
            mp.setOnCompletionListener { latestOnFinished.value() }
            mp.setOnErrorListener { _, _, _ -> failed.value = "Не удалось воспроизвести озвучку"; true }
            runCatching { mp.setDataSource(coverUrl(url)); mp.prepareAsync() }
                .onFailure { failed.value = "Не удалось воспроизвести озвучку" }
        }
        VoicePlayerStopEffect(player, this)
    }
    // The frames follow the player's position: in auto mode the frame whose span holds it; otherwise
    // the audio stops at the end of the current frame.
    LaunchedEffect(player.value, starts, ends) {
        while (true) {
            delay(100)
            val p = player.value ?: continue
            if (!ready.value || seekFlag[0] || runCatching { !p.isPlaying }.getOrDefault(true)) continue
            val pos = p.currentPosition / 1000.0
            if (auto.value) {
                val i = frameAt(pos, starts)
                if (i >= 0 && i != idx.intValue) idx.intValue = i
            } else if (pos >= (ends.getOrNull(idx.intValue) ?: Double.MAX_VALUE)) {
                runCatching { p.pause() }
            }
        }
    }
    LaunchedEffect(volume.intValue, player.value) {
        runCatching { player.value?.setVolume(volume.intValue / 100f, volume.intValue / 100f) }
    }
    LaunchedEffect(sat.intValue) { RemoteMedia.voiceSat = sat.intValue }
    LaunchedEffect(idx.intValue, sat.intValue, frames.value) {
        EnhanceCache.prefetch(frames.value.drop(idx.intValue + 1).take(2).map { coverUrl(it.readerImage(false)) }, sat.intValue, ctx)
    }
    DisposableEffect(Unit) {
        RemoteMedia.menuToggle = { menuOpen.value = !menuOpen.value; menuRow.intValue = 0 }
        RemoteMedia.satDelta = { d -> sat.intValue = (sat.intValue + d).coerceIn(0, 200) }
        RemoteMedia.satSet = { v -> sat.intValue = v.coerceIn(0, 200) }
        RemoteMedia.voiceSat = sat.intValue
        RemoteMediaResetEffect()
    }
    DisposableEffect(film.id) {
        Offline.viewing = film.id
        VoiceFilmViewingEffect(film)
    }
    // Full screen while listening.
    DisposableEffect(Unit) {
        val window = (ctx as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        if (window != null) WindowCompat.setDecorFitsSystemWindows(window, false)
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        VoiceWindowRestoreEffect(window, controller)
    }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    val keys = remember(starts, ends) {
        VoicePlayerKeyHandler(isTv, menuOpen, menuRow, sat, volume, player, auto, idx, ends, starts, seekFlag, ready, frames)
    }
    val step: (Int) -> Unit = { d -> goTo(frames, idx, ends, starts, seekFlag, player, ready, idx.intValue + d) }
    val frame = frames.value.getOrNull(idx.intValue)

    Box(
        Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {}
            .focusRequester(focus).onKeyEvent(keys).focusable(),
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PlayerKey("✕", "Закрыть", onClose)
                Text(
                    film.title + (track.value?.author?.takeIf { it.isNotBlank() }?.let { " · озвучка: $it" } ?: ""),
                    Modifier.weight(1f).padding(horizontal = 8.dp), color = readerInk, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (frames.value.isNotEmpty()) Text("${idx.intValue + 1} / ${frames.value.size}", color = readerInk.copy(0.7f), fontSize = 14.sp)
            }
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                when {
                    failed.value != null -> Text(failed.value!!, color = readerInk, fontSize = 18.sp, textAlign = TextAlign.Center)
                    frame != null -> NetImage(
                        coverUrl(frame.readerImage(false)), "Кадр ${idx.intValue + 1}", Modifier.fillMaxSize(),
                        ContentScale.Fit, sat = sat.intValue,
                    )
                    else -> Text("Загружаю озвучку…", color = readerInk.copy(0.7f), fontSize = 16.sp)
                }
            }
            if (!isTv) Row(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlayerKey("◀", "Предыдущий кадр") { step(-1) }
                PlayerKey(if (auto.value) "Авто: вкл" else "Авто: выкл", null) {
                    toggleAuto(player, auto, idx, ends, starts, seekFlag, ready)
                }
                PlayerKey("▶", "Следующий кадр") { step(1) }
            }
            if (shareToken != null && shareData.value?.own == false) Row(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                val toggle = remember(shareToken) { VoiceSaveToggle(shareToken, saved, ctx, shareData) }
                PlayerKey(if (saved.value) "В избранном ★" else "В избранное ☆", null) { scope.launch { toggle.toggle(this) } }
                PlayerKey("Пожаловаться", null) { reportOpen.value = true }
            }
        }
        if (menuOpen.value) VoiceMenu(menuRow.intValue, sat.intValue, volume.intValue, auto.value)
        if (reportOpen.value && shareToken != null) ReportVoiceDialog(shareToken) { reportOpen.value = false }
    }
}

/** The TV menu: saturation, volume, auto and close; the selected row is framed. */
@Composable
private fun VoiceMenu(row: Int, sat: Int, volume: Int, auto: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        Column(
            Modifier.padding(24.dp).clip(RoundedCornerShape(16.dp)).background(Color.Black.copy(alpha = 0.8f)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            listOf("Насыщенность: $sat%", "Громкость: $volume%", if (auto) "Авто: вкл" else "Авто: выкл", "Закрыть меню")
                .forEachIndexed { i, label ->
                    Text(
                        label,
                        Modifier.clip(RoundedCornerShape(10.dp)).background(if (i == row) Amber.copy(alpha = 0.35f) else Color.Transparent)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        color = readerInk, fontSize = 18.sp, fontWeight = if (i == row) FontWeight.Bold else FontWeight.Normal,
                    )
                }
        }
    }
}

/** The complaint about a shared voice-over: what is wrong, then sent by reportVoiceShare. */
@Composable
private fun ReportVoiceDialog(token: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val why = remember { mutableStateOf("") }
    DimDialog {
        ComposableSingletonsVoiceScreens.reportDialogTitle()
        OutlinedTextField(why.value, { why.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsVoiceScreens.reportReasonLabel)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TextButton(onClick = onClose, content = ComposableSingletonsVoiceScreens.cancelButtonText)
            TextButton(onClick = {
                scope.launch {
                    reportVoiceShare(token, why)
                    Toast.makeText(ctx, "Спасибо, жалоба отправлена", Toast.LENGTH_SHORT).show()
                    onClose()
                }
            }, content = ComposableSingletonsVoiceScreens.sendReportButtonText)
        }
    }
}

@Composable
private fun PlayerKey(label: String, description: String?, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(12.dp)).background(readerInk.copy(alpha = 0.12f))
            .then(if (description != null) Modifier.semantics { contentDescription = description } else Modifier)
            .remoteClick(onClick).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        color = readerInk, fontSize = 16.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * The span of each frame in seconds, as (starts, ends) in frame order: its timing's (start, end), or
 * for a frame the voice-over skips an empty span where the previous one ended.
 */
internal fun frameSpans(frames: List<Frame>, timings: List<VoiceTiming>): Pair<List<Double>, List<Double>> {
    val byIdx = timings.associateBy { it.idx }
    val starts = ArrayList<Double>(frames.size)
    val ends = ArrayList<Double>(frames.size)
    var last = 0.0
    for (f in frames) {
        val t = byIdx[f.idx]
        starts += t?.start ?: last
        ends += t?.end ?: last
        if (t != null) last = t.end
    }
    return starts to ends
}

/** The frame playing at [pos] seconds: the last whose span starts at or before it; -1 before any. */
internal fun frameAt(pos: Double, starts: List<Double>): Int = starts.indexOfLast { it <= pos }

/** Shows frame [target] (kept within the film) and plays the audio from its start. */
internal fun goTo(
    frames: MutableState<List<Frame>>,
    idx: MutableIntState,
    ends: List<Double>,
    starts: List<Double>,
    seekFlag: BooleanArray,
    player: MutableState<MediaPlayer?>,
    ready: MutableState<Boolean>,
    target: Int,
) {
    if (frames.value.isEmpty()) return
    val i = target.coerceIn(0, frames.value.lastIndex)
    idx.intValue = i
    val p = player.value ?: return
    val start = starts.getOrNull(i) ?: return
    if (!ready.value) return
    seekFlag[0] = true
    runCatching { p.seekTo((start * 1000).toInt()); if (ends.getOrElse(i) { 0.0 } > start) p.start() }
}

/**
 * Switches auto mode. Turned on while the audio stands at the end of the current frame, it goes on
 * with the next frame.
 */
internal fun toggleAuto(
    player: MutableState<MediaPlayer?>,
    auto: MutableState<Boolean>,
    idx: MutableIntState,
    ends: List<Double>,
    starts: List<Double>,
    seekFlag: BooleanArray,
    ready: MutableState<Boolean>,
) {
    auto.value = !auto.value
    val p = player.value ?: return
    if (!auto.value || !ready.value || runCatching { p.isPlaying }.getOrDefault(true)) return
    val end = ends.getOrNull(idx.intValue) ?: return
    if (p.currentPosition / 1000.0 >= end && idx.intValue + 1 < starts.size) {
        idx.intValue++
        seekFlag[0] = true
        p.seekTo((starts[idx.intValue] * 1000).toInt())
    }
    runCatching { p.start() }
}
