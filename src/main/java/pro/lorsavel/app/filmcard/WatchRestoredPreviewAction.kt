/*
 * Opens the viewer either on the preview list or on the film's own frames, depending on the flag.
 */
package pro.lorsavel.app.filmcard

import pro.lorsavel.app.data.Frame

class WatchRestoredPreviewAction(
    private val showRestoredPreview: Boolean,
    private val onWatch: (startAt: Int, frames: List<Frame>, source: String, cta: String) -> Unit,
    private val preview: List<Frame>,
    private val frame: Frame,
    private val comparePriceText: String,
) : () -> Unit {
    override fun invoke() {
        if (showRestoredPreview) {
            onWatch(preview.indexOf(frame), preview, "hd", comparePriceText)
        } else {
            // Frame idx is treated as 1-based, so idx 3 opens at index 2, and idx 0 clamps to 0.
            onWatch((frame.idx - 1).coerceAtLeast(0), emptyList(), "", "")
        }
    }
}
