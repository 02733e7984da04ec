/*
 * Shows a network frame through Coil's AsyncImage, with optional desaturation, an on-screen status
 * message and automatic retries. The sat value does two jobs: from 0 to 100 it becomes a colour
 * matrix, and the part above 100 becomes the bw strength for an enhanced bitmap from EnhanceCache,
 * drawn on top of the frame. Coil's onState writes the error state. A LaunchedEffect then clears
 * it after a growing delay and raises attempt, which rebuilds AsyncImage through key. Both error
 * and attempt reset whenever model changes.
 */
package pro.lorsavel.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Матрица насыщенности (sat 0…100). При sat ≥ 100 вернёт null — цвета нетронуты. */
fun readerColorFilter(sat: Int): ColorFilter? {
    // Values of 100 or more mean full colour, so no filter is applied.
    if (sat >= 100) return null
    // Negative sat is clamped to 0, giving pure grey. Each output channel is s times its own value
    // plus i times the luma, using the Rec. 709 weights below, which sum to 1. For sat 40, s is
    // 0.4 and i is 0.6, so red becomes 0.4·R + 0.6·luma.
    val s = sat.coerceAtLeast(0) / 100f
    val i = 1f - s
    val r = 0.213f * i; val g = 0.715f * i; val b = 0.072f * i
    // The 4×5 matrix is row-major with zero offsets in the last column, and alpha passes through
    // unchanged.
    return ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(
        r + s, g, b, 0f, 0f,
        r, g + s, b, 0f, 0f,
        r, g, b + s, 0f, 0f,
        0f, 0f, 0f, 1f, 0f)))
}

/** AsyncImage +: сообщение об ошибке (иначе «просто не грузится» молча) + АВТОПОВТОР:
 *  при ошибке молча переоткрываем через 1.5/3/4.5/6 с. */
private const val NET_IMAGE_RETRIES = 4

@Composable
fun NetImage(
    model: String, contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    colorFilter: ColorFilter? = null,
    sat: Int = 100,
    onAspectRatio: ((Float) -> Unit)? = null
) {
    var error by remember(model) { mutableStateOf<String?>(null) }
    var attempt by remember(model) { mutableIntStateOf(0) }
    // The effect restarts on every new error or attempt. Once attempt reaches NET_IMAGE_RETRIES,
    // the error stays set and no further retry runs.
    LaunchedEffect(error, attempt) {
        if (error != null && attempt < NET_IMAGE_RETRIES) {
            // Attempt 0 waits 1500 ms and attempt 3 waits 6000 ms.
            delay(1500L * (attempt + 1))   // 1.5/3/4.5/6 с
            error = null
            attempt++
        }
    }
    // ── Усиление кадра при sat > 100 ───────────────────────────────────────
    // Считается в фоне через EnhanceCache, результат рисуется поверх кадра.
    // bw = 0 → не трогаем.
    val bw = (sat - 100).coerceIn(0, 100)
    val ctx = LocalContext.current
    var enhanced by remember(model) { mutableStateOf<Bitmap?>(null) }
    // A new model or bw cancels the running computation. The { isActive } lambda tells
    // EnhanceCache.compute whether this coroutine is still alive. Because enhanced is remembered
    // per model, a bitmap from another frame is never shown.
    LaunchedEffect(model, bw) {
        if (bw == 0) return@LaunchedEffect
        // кадр уже в кэше — поверх мгновенно, БЕЗ задержки
        EnhanceCache.get(model, bw, ctx)?.let { enhanced = it; return@LaunchedEffect }
        delay(100)   // при быстрой смене кадра тяжёлая работа не запускается
        EnhanceCache.compute(model, bw, ctx) { isActive }?.let { enhanced = it }
    }
    Box(modifier) {
        // Картинка кадра — отрисована Coil'ом; новая попытка пересоздаёт её
        key(attempt) {
            // A colorFilter passed in by the caller takes precedence over the sat matrix.
            AsyncImage(model = model, contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale, colorFilter = colorFilter ?: readerColorFilter(sat),
                onState = { st ->
                    error = (st as? AsyncImagePainter.State.Error)
                        ?.result?.throwable?.let { "${it.javaClass.simpleName}: ${it.message}" }
                    // соотношение сторон загруженного кадра
                    if (st is AsyncImagePainter.State.Success) {
                        // The guard skips unknown or zero sizes, so the callback never gets NaN or
                        // an infinite ratio. A 1600×1200 image reports 1.333.
                        val sz = st.painter.intrinsicSize
                        if (sz != Size.Unspecified && sz.width > 0f && sz.height > 0f)
                            onAspectRatio?.invoke(sz.width / sz.height)
                    }
                })
        }
        // поверх — усиленная версия
        if (bw > 0) enhanced?.let {
            // The overlay is drawn without any colour filter. It hides once bw drops back to 0,
            // even if a bitmap is still held.
            Image(it.asImageBitmap(), contentDescription,
                modifier = Modifier.fillMaxSize(), contentScale = contentScale)
        }
        error?.let {
            // While retries remain, the message reads as loading. After the fourth retry fails, it
            // switches to the final connection hint.
            val retrying = attempt < NET_IMAGE_RETRIES
            Text(
                if (retrying) "Загружаю кадр…"
                else "Кадр не загрузился — проверьте связь",
                color = androidx.compose.ui.graphics.Color(0xFFD8CBB0),
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.Center)
                    .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 10.dp, vertical = 6.dp))
        }
    }
}
