/*
 * The film tile's preview pages: up to seven frame images from the film's catalog preview (or its
 * frames when the list carries none), without a first frame that only repeats the cover. Frame
 * numbers are kept per image, and the thumbnails are fetched ahead so a swipe shows them at once.
 */
package pro.lorsavel.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import kotlinx.coroutines.sync.Semaphore
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.catalogPreviewImages
import pro.lorsavel.app.data.catalogSameOpening
import pro.lorsavel.app.data.coverUrl

/** Сколько плиток одновременно готовят превью. */
internal val catalogPreviewWarmSlots = Semaphore(2)

/** Адрес картинки кадра превью. */
internal fun catalogPreviewThumb(path: String): String = coverUrl(path)

/** Готовит страницы превью плитки и кладёт их в [preview]. */
internal suspend fun preparePreview(
    film: Film,
    context: Context,
    previewNumbers: MutableState<Map<String, Int>>,
    preview: MutableState<List<String>>,
): List<String> {
    val frames = film.catalogPreview ?: Api.service.frames(film.id).frames
    var images = catalogPreviewImages(frames)
    val loader = SingletonImageLoader.get(context)
    suspend fun bitmap(url: String): Bitmap? =
        (loader.execute(ImageRequest.Builder(context).data(url).allowHardware(false).build()) as? SuccessResult)
            ?.image?.let { it.toBitmap(it.width, it.height, Bitmap.Config.ARGB_8888) }
    // Первый кадр, повторяющий обложку, не показываем.
    val first = images.firstOrNull()?.let { bitmap(catalogPreviewThumb(it)) }
    val cover = if (first != null) bitmap(coverUrl(film.cover)) else null
    if (first != null && cover != null &&
        catalogSameOpening(cover.width, cover.height, cover::getPixel, first.width, first.height, first::getPixel)
    ) images = images.drop(1)
    previewNumbers.value = frames.filter { it.image in images }.associate { it.image to it.idx }
    preview.value = images
    images.drop(1).forEach { bitmap(catalogPreviewThumb(it)) }
    return images
}

/** Страницы превью для жеста листания, если плитка их ещё не подготовила. */
internal suspend fun loadPreviewPages(
    film: Film,
    context: Context,
    previewNumbers: MutableState<Map<String, Int>>,
    preview: MutableState<List<String>?>,
): List<String> {
    val pages = mutableStateOf<List<String>>(emptyList())
    return filmTilePreviewGestureJob(film, context, previewNumbers, pages).also { preview.value = it }
}
