/*
 * A film's tile in the catalog, favourites and cabinet grids: the cover with the edition badges,
 * the rating and genres when asked, the title, and a remove button when onRemove is given. A
 * horizontal swipe over the cover slides through preview frames (PreviewGestureHandler); the
 * pages are prepared ahead by filmTileJob.
 */
package pro.lorsavel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.Deferred
import kotlin.math.roundToInt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.coverUrl

/**
 * modifier may be null, and then an empty Modifier is used. The click is registered twice, once
 * through remoteClick for the phone remote and once as an ordinary clickable.
 */
@Composable
fun FilmTile(
    film: Film,
    onClick: () -> Unit,
    modifier: Modifier? = Modifier,
    onRemove: (() -> Unit)? = null,
    isTv: Boolean = false,
    large: Boolean = false,
    showGenres: Boolean = false,
    showRating: Boolean = false,
) {
    Column((modifier ?: Modifier).remoteClick(onClick).clickable(onClick = onClick).padding(4.dp)) {
        // The cover is a 3:4 box, and the badges, rating and remove button are laid over its
        // corners.
        Box(Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(RoundedCornerShape(10.dp)).background(surface)) {
            FilmTileCover(film)
            // Badges are 22 dp on large tiles and 18 dp otherwise.
            Box(Modifier.align(Alignment.TopStart).padding(6.dp)) { EditionBadgesRow(film, if (large) 22.dp else 18.dp) }
            if (showRating) RatingBadge(film, modifier = Modifier.align(Alignment.BottomStart).padding(6.dp))
            // The remove button is a 30 dp circle in the top-right corner with its own clickable,
            // which takes taps landing on it.
            if (onRemove != null) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(6.dp).size(30.dp).clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onRemove),
                    contentAlignment = Alignment.Center,
                ) { IconTrash(Color.White, Modifier.size(18.dp)) }
            }
        }
        // The title uses 15 sp on large or TV tiles and 13 sp otherwise, on at most two lines.
        Text(
            film.title, color = ink, fontSize = if (large || isTv) 15.sp else 13.sp, fontWeight = FontWeight.Bold,
            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp),
        )
        // The genre line appears only when asked for and when the genre is not blank.
        if (showGenres && film.genre.isNotBlank()) {
            Text(film.genre, color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun FilmTileCover(film: Film) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 40 dp converted to pixels for the current density; the gesture handler uses it as its swipe
    // distance.
    val swipeDistance = with(LocalDensity.current) { 40.dp.toPx() }
    // All swipe state is remembered per film id, so a tile reused for another film starts on the
    // cover with nothing loaded. A previewIndex of -1 stands for the cover itself.
    val previewLoading = remember(film.id) { mutableStateOf(false) }
    val dragging = remember(film.id) { mutableStateOf(false) }
    val dragOffset = remember(film.id) { mutableStateOf(0f) }
    val preview = remember(film.id) { mutableStateOf<List<String>?>(null) }
    val previewJob = remember(film.id) { mutableStateOf<Deferred<List<String>>?>(null) }
    val previewNumbers = remember(film.id) { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val settleOffset = remember(film.id) { Animatable(0f) }
    val previewIndex = remember(film.id) { mutableStateOf(-1) }
    val imageWidth = remember(film.id) { mutableStateOf(0f) }
    val warmed = remember(film.id) { mutableStateOf<List<String>>(emptyList()) }
    // onSuccess fills preview only if it is still null, so pages the swipe has already loaded are
    // kept.
    LaunchedEffect(film.id) {
        // Failures only leave the swipe to load the pages itself.
        runCatching { filmTileJob(film, context, previewNumbers, warmed) }
            .onSuccess { if (preview.value == null) preview.value = it }
    }
    // The handler gets the very same state objects read below, so its changes to offset, index and
    // pages redraw the cover. pointerInput restarts when the film id or the handler changes.
    val handler = remember(film.id) {
        PreviewGestureHandler(
            scope, previewLoading, dragging, dragOffset, preview, previewJob, film, context,
            previewNumbers, swipeDistance, settleOffset, previewIndex, imageWidth,
        )
    }
    // pages is empty until they arrive, so only the cover, index -1, can be drawn.
    val pages = preview.value.orEmpty()
    // Index -1 maps to the full cover URL and any other index to that page's thumbnail. An index
    // out of range gives null, and then nothing is drawn.
    fun page(i: Int): String? = if (i == -1) coverUrl(film.cover) else pages.getOrNull(i)?.let(::catalogPreviewThumb)
    // shift adds the finger's drag to the settling animation's offset.
    val shift = dragOffset.value + settleOffset.value
    // The width measured here places the neighbour one full width beside the current page.
    Box(
        Modifier.fillMaxSize().clipToBounds()
            .onSizeChanged { imageWidth.value = it.width.toFloat() }
            .pointerInput(film.id, handler),
    ) {
        val at = previewIndex.value
        page(at)?.let { NetImage(it, film.title, Modifier.fillMaxSize().offset { IntOffset(shift.roundToInt(), 0) }) }
        // The neighbour slides in beside the current page while the finger moves.
        val next = if (shift < 0f) at + 1 else if (shift > 0f) at - 1 else null
        next?.let(::page)?.let {
            // With a width of 300 px and a shift of −50, the current page sits at −50 and page
            // at+1 sits at 250. With a shift of +50, page at−1 sits at −250. From the cover, a
            // right drag asks for page −2, which is null, so nothing slides in.
            val x = shift + if (shift < 0f) imageWidth.value else -imageWidth.value
            NetImage(it, null, Modifier.fillMaxSize().offset { IntOffset(x.roundToInt(), 0) })
        }
        // The frame label shows only for a real page that has a number in previewNumbers, so the
        // cover never gets one.
        pages.getOrNull(at)?.let { previewNumbers.value[it] }?.let { n ->
            Text(
                "кадр $n", color = Color.White, fontSize = 11.sp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp).clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}
