/*
 * Turns horizontal drags on a preview image into page changes between the cover (index -1) and a
 * list of preview pages. Starting a drag launches one background load of the page list into shared
 * state. Drag deltas move dragOffset, with resistance at either end. Ending or cancelling a drag
 * hands off to settle, which waits for the pages, picks a target index, fetches its thumbnail,
 * slides one image width and then commits previewIndex. While previewLoading is true, new drags
 * are ignored; only settle's finally block clears it.
 */
package pro.lorsavel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.catalogPreviewNext
import pro.lorsavel.app.data.coverUrl
import kotlin.math.abs

/** Handles horizontal swipe to slide preview pages. */
internal class PreviewGestureHandler(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val previewLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val dragging: androidx.compose.runtime.MutableState<Boolean>,
    private val dragOffset: androidx.compose.runtime.MutableState<Float>,
    private val preview: androidx.compose.runtime.MutableState<List<String>?>,
    private val previewJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Deferred<List<String>>?>,
    private val film: Film,
    private val context: android.content.Context,
    private val previewNumbers: androidx.compose.runtime.MutableState<Map<String, Int>>,
    private val swipeDistance: Float,
    private val settleOffset: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    private val previewIndex: androidx.compose.runtime.MutableState<Int>,
    private val imageWidth: androidx.compose.runtime.MutableState<Float>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        var totalDrag = 0f
        detectHorizontalDragGestures(
            onDragStart = {
                totalDrag = 0f
                if (!previewLoading.value) {
                    dragging.value = true
                    dragOffset.value = 0f
                    // Load only when no pages are present and no load is running, so repeated
                    // drags share one Deferred that settle later awaits.
                    if (preview.value == null && previewJob.value?.isActive != true) {
                        previewJob.value = scope.async {
                            loadPreviewPages(film, context, previewNumbers, preview)
                        }
                    }
                }
            },
            onDragEnd = {
                if (dragging.value && !previewLoading.value) {
                    // With swipeDistance 100, a totalDrag of -150 gives 1 (finger moved left, go
                    // forward), +150 gives -1, and -60 gives 0, which snaps back.
                    val direction = when {
                        abs(totalDrag) < swipeDistance -> 0
                        totalDrag < 0f -> 1
                        else -> -1
                    }
                    settle(
                        scope = scope,
                        direction = direction,
                    )
                }
                totalDrag = 0f
            },
            onDragCancel = {
                if (dragging.value && !previewLoading.value) {
                    settle(
                        scope = scope,
                        direction = 0,
                    )
                }
                totalDrag = 0f
            },
        ) { change, dragAmount ->
            change.consume()
            // The change is consumed before this check, so a drag that began during loading is
            // still marked handled even though it moves nothing.
            if (!dragging.value || previewLoading.value) return@detectHorizontalDragGestures
            totalDrag += dragAmount
            // Resist dragging past the cover (-1) or past the last preview page.
            dragOffset.value = when {
                // Past an end the image follows at 22% of the finger, so a 100 px pull shows only
                // 22 px.
                totalDrag > 0f && previewIndex.value == -1 -> totalDrag * 0.22f
                totalDrag < 0f && preview.value != null && previewIndex.value == preview.value!!.size - 1 -> totalDrag * 0.22f
                else -> totalDrag
            }
        }
    }

    private fun settle(
        scope: kotlinx.coroutines.CoroutineScope,
        direction: Int,
    ) {
        scope.launch {
            previewLoading.value = true
            try {
                // Waits for the load started in onDragStart if pages aren't in yet; with no load
                // ever started, loaded is null.
                val loaded = preview.value ?: previewJob.value?.await()
                // A zero direction or a missing or empty page list keeps the current index.
                val index = if (direction == 0 || loaded == null || loaded.isEmpty()) {
                    previewIndex.value
                } else {
                    catalogPreviewNext(previewIndex.value, direction, loaded.size)
                }
                val current = previewIndex.value
                // Only move once the target image has loaded.
                val staged = index != previewIndex.value && SingletonImageLoader.get(context).execute(
                    ImageRequest.Builder(context)
                        .data(loaded?.getOrNull(index)?.let(::catalogPreviewThumb) ?: coverUrl(film.cover))
                        .allowHardware(false)
                        .build(),
                ) is SuccessResult
                // If the index is unchanged or the image request does not succeed, the page stays
                // put and the animation below returns to 0.
                val shown = if (staged) index else current
                // The animation starts from the finger's last offset before dragging is cleared.
                settleOffset.snapTo(dragOffset.value)
                dragging.value = false
                // Going to a higher index slides left by one width: with width 300, moving from 0
                // to 1 animates to -300.
                val target = if (shown == previewIndex.value) {
                    0f
                } else if (shown > previewIndex.value) {
                    -imageWidth.value
                } else {
                    imageWidth.value
                }
                settleOffset.animateTo(target, tween(180))
                // The index is committed only after the slide ends, then the offset resets so the
                // new page sits at rest.
                previewIndex.value = shown
                settleOffset.snapTo(0f)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine stops, while the finally block still
                // resets the flags.
                throw cancelled
            } catch (error: Exception) {
                // Any other failure animates back to rest without changing page.
                settleOffset.snapTo(dragOffset.value)
                dragging.value = false
                settleOffset.animateTo(0f, tween(180))
            } finally {
                // Whatever the outcome, drag state is reset and the lock released so the next
                // swipe is accepted.
                dragging.value = false
                dragOffset.value = 0f
                previewLoading.value = false
            }
        }
    }
}
