/*
 * Plays one video full-screen in a Compose screen, using an ExoPlayer that is hosted in an
 * inflated PlayerView. When a clip finishes, the screen shows a list of related videos, ordered so
 * that unwatched ones come first. Playback state reaches the UI through Compose state: a player
 * listener sets clipEnded and errorText, and these decide whether the end list or the error
 * overlay is drawn. Paired DisposableEffects turn on keep-screen-on, the hidden system bars and
 * the remote-key routing in RemoteMedia, and undo each of them when the screen leaves. Remote keys
 * stop going to the player while the end list is shown.
 */
package pro.lorsavel.app.video

import android.app.Activity
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pro.lorsavel.app.R
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.ClientErrorIn
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.IconBack
import pro.lorsavel.app.ui.RemoteMedia
import pro.lorsavel.app.ui.ink

/**
 * videoUrl keys most of the state below, so passing a different URL resets the error, the related
 * list and the ended flag, and reloads the same player instance with the new media.
 */
@Composable
fun VideoScreen(videoUrl: String, title: String, onClose: () -> Unit, onPlayOther: (Film) -> Unit = {}, onPlusLocked: (Film) -> Unit = {}) {
    val ctx = LocalContext.current
    var errorText by remember(videoUrl) { mutableStateOf<String?>(null) }
    // Takes the path segment after "/video/", so "/video/42/x" gives "42". If the marker is
    // missing, the text runs from the start of the URL up to the first slash.
    val selfId = remember(videoUrl) { videoUrl.substringAfter("/video/").substringBefore('/') }
    var related by remember(videoUrl) { mutableStateOf<List<Film>>(emptyList()) }
    // Set by the player listener on STATE_ENDED and cleared as soon as playback resumes. It is
    // also a key of ordered, so the seen set is read again at the end of the clip.
    var clipEnded by remember(videoUrl) { mutableStateOf(false) }
    // Отметить просмотр и подтянуть похожее — в фоне (не блокируя воспроизведение)
    LaunchedEffect(videoUrl) {
        VideoPrefs.markSeen(ctx, selfId)
        // Any failure in the request leaves the list empty, which keeps the end list hidden. It
        // does not raise an error.
        related = runCatching { Api.service.relatedVideo(selfId, 16).films }.getOrDefault(emptyList())
    }
    // Сначала НЕпросмотренное, затем старое; текущий ролик не предлагаем
    val ordered = remember(related, clipEnded) {
        // The sort is stable, so unseen items (key 0) come before seen ones (key 1) and each group
        // keeps the server's order. The current video and entries with a blank videoUrl are
        // dropped.
        val seen = VideoPrefs.seen(ctx)
        related.filter { it.id != selfId && it.videoUrl.isNotBlank() }
            .sortedWith(compareBy { if (seen.contains(it.id)) 1 else 0 })
    }
    // A finished clip with no usable related items shows nothing extra and leaves the player as it
    // is.
    val showEndList = clipEnded && ordered.isNotEmpty()
    // При конце клипа (список) — пульт (ok/←/→) уходит в список, а не в плеер
    DisposableEffect(showEndList) {
        // On dispose the flag is always reset to false, so leaving the screen never leaves remote
        // keys routed to the end list.
        RemoteMedia.videoEndActive = showEndList
        onDispose { RemoteMedia.videoEndActive = false }
    }
    // Экран не гаснет, пока открыт плеер
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    // Полноэкранный режим: прячем системные панели —
    // статус-бар и навигационные кнопки. Свайп от края — временно
    // показывает, потом снова скрывает. По выходу (onDispose) возвращаем вид.
    val activity = ctx as? Activity
    DisposableEffect(activity, view) {
        val window = activity?.window
        val ctrl = window?.let { WindowCompat.getInsetsController(it, view) }
        // When the context is not an Activity, the effect does nothing and its dispose is empty.
        // Otherwise the window draws edge to edge until dispose restores fitting and shows the
        // bars.
        WindowCompat.setDecorFitsSystemWindows(window ?: return@DisposableEffect onDispose {}, false)
        ctrl?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ctrl?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            ctrl?.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // This is remembered without a key, so a single player lives for the whole composition and is
    // released only when the screen leaves.
    val player = remember {
        ExoPlayer.Builder(ctx).build().apply { playWhenReady = true }
    }
    DisposableEffect(player) { onDispose { player.release() } }

    LaunchedEffect(videoUrl) {
        // Stopping and clearing first lets a new videoUrl reuse the same player without the old
        // item still playing or queued.
        player.stop()
        player.clearMediaItems()
        // Офлайн: если файл скачан — играем с диска, иначе с сервера
        player.setMediaItem(MediaItem.fromUri(coverUrl(Offline.resolveVideo(videoUrl))))
        player.prepare()
        player.playWhenReady = true
    }

    // Конец клипа → показываем список «похожее»; ошибка — текстом на экране и в телеметрию.
    DisposableEffect(player, videoUrl) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) clipEnded = true
            }
            // This also hides the end list after a replay, because onReplay seeks to 0 and plays,
            // which fires isPlaying=true.
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) clipEnded = false }
            override fun onPlayerError(error: PlaybackException) {
                errorText = "${error.errorCodeName}: ${error.message ?: ""}"
                // Телеметрия: отправляем диагностику на сервер
                val id = videoUrl.substringAfter("/video/").substringBefore('/')
                val cause = error.cause?.let { "${it.javaClass.simpleName}: ${it.message ?: ""}" } ?: ""
                val pos = player.currentPosition
                val ver = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: ""
                val dev = "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}"
                val rep = ClientErrorIn("video", id, error.errorCodeName, error.message ?: "", cause, pos, ver, dev)
                // The report is sent without waiting for it, and runCatching swallows any network
                // failure, so telemetry can't crash playback.
                CoroutineScope(Dispatchers.IO).launch {
                    runCatching {
                        Api.service.clientError(rep)
                    }
                }
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Ref на активный PlayerView — чтобы после нажатия на пульте показать контроллер.
    val playerViewRef = remember { arrayOfNulls<PlayerView>(1) }

    // Пульт в полноэкранном плеере: ok — пауза/пуск,
    // left — −10 сек, right — +10 сек.
    DisposableEffect(player) {
        RemoteMedia.videoKey = { k ->
            when (k) {
                "ok" -> if (player.isPlaying) player.pause() else player.play()
                "left" -> player.seekTo(kotlin.math.max(0L, player.currentPosition - 10_000L))
                "right" -> {
                    val dur = player.duration
                    val target = player.currentPosition + 10_000L
                    // Forward seeks are clamped to the duration only when it is positive, which
                    // means known. For example, at 55 s with a 60 s clip the target of 65 s
                    // becomes 60 s. Backward seeks are clamped at 0.
                    player.seekTo(if (dur > 0) minOf(target, dur) else target)
                }
            }
            // Показать контроллер после нажатия
            playerViewRef[0]?.showController()
        }
        onDispose { RemoteMedia.videoKey = null }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { c ->
                (LayoutInflater.from(c).inflate(R.layout.player_view_video, null) as PlayerView).apply {
                    // The factory also stores the view in playerViewRef, so the remote-key handler
                    // can show the controller after each press.
                    this.player = player
                    // Системные панели видны, пока виден controller; как только он уходит —
                    // возврат полноэкранного режима.
                    val ctrl = activity?.window?.let { WindowCompat.getInsetsController(it, view) }
                    // System bars follow the controller: they are shown while it is visible and
                    // hidden again when it goes away.
                    setControllerVisibilityListener(
                        PlayerView.ControllerVisibilityListener { visibility ->
                            if (visibility == View.VISIBLE) {
                                ctrl?.show(WindowInsetsCompat.Type.systemBars())
                            } else {
                                ctrl?.hide(WindowInsetsCompat.Type.systemBars())
                            }
                        }
                    )
                }.also { playerViewRef[0] = it }
            },
            modifier = Modifier.fillMaxSize(),
            update = { pv ->
                pv.player = player
                // Пока показан список «похожее» — убираем controller.
                pv.useController = !showEndList
                if (showEndList) pv.hideController()
            },
        )
        // Кнопка «назад» поверх плеера.
        Box(
            Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(10.dp)
                .size(40.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
            contentAlignment = Alignment.Center,
        ) { IconBack(color = Color.White, modifier = Modifier.size(22.dp)) }
        // Конец просмотра → список «похожее»: непросмотренное первым.
        if (showEndList) {
            // Ролик без доступа к видео уходит в onPlusLocked.
            VideoEndScreen(
                filmId = selfId,
                items = ordered,
                onPlay = { f -> if (f.videoAccess) onPlayOther(f) else onPlusLocked(f) },
                onReplay = {
                    player.seekTo(0)
                    player.play()
                },
                onClose = onClose,
            )
        }
        // The error stays on screen until the composable leaves or videoUrl changes, because
        // errorText is remembered with videoUrl as its key.
        errorText?.let {
            Text("Не получилось воспроизвести видео\n$it",
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.7f)).padding(20.dp),
                color = ink, fontSize = 18.sp)
        }
    }
}
