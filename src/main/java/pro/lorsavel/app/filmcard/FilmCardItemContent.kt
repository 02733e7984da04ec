/*
 * Renders one lazy-list row of film frames, showing a before-and-after comparison or a
 * single-image preview depending on the frame's type, each with a click action built once per set
 * of inputs.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pro.lorsavel.app.data.Frame

internal class FilmCardItemContent(
    private val items: List<Frame>,
    private val onWatch: (startAt: Int, frames: List<Frame>, source: String, cta: String) -> Unit,
    private val preview: List<Frame>,
    private val comparePriceText: String,
    private val showRestoredPreview: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the lookup throws.
        val frame = items[index]
        if (frame.type == "compare") {
            val imageBefore = frame.imageBefore
            val imageAfter = frame.imageAfter
            // Remembering keyed on every input reuses the same lambda across recompositions and
            // rebuilds it only when one of those inputs changes, so the child frame receives a
            // stable callback.
            val onCompare =
                remember(onWatch, preview, frame, comparePriceText) {
                    WatchFrameAction(onWatch, preview, frame, comparePriceText)
                }
            CompareFrame(
                imageBefore = imageBefore,
                imageAfter = imageAfter,
                onCompare = onCompare,
            )
        } else {
            val image = frame.image
            // showRestoredPreview is a key here because it feeds only the preview action, not the
            // compare one.
            val onPreview =
                remember(
                    showRestoredPreview,
                    onWatch,
                    preview,
                    frame,
                    comparePriceText,
                ) {
                    WatchRestoredPreviewAction(
                        showRestoredPreview = showRestoredPreview,
                        onWatch = onWatch,
                        preview = preview,
                        frame = frame,
                        comparePriceText = comparePriceText,
                    )
                }
            PreviewFrame(image = image, onPreview = onPreview)
        }
    }
}
