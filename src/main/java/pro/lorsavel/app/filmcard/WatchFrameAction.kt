/*
 * Opens the viewer on the preview list at the tapped frame's position, using the "hd" source and
 * passing the comparison price text.
 */
package pro.lorsavel.app.filmcard

import pro.lorsavel.app.data.Frame

class WatchFrameAction(
    private val onWatch: (startAt: Int, frames: List<Frame>, source: String, cta: String) -> Unit,
    private val preview: List<Frame>,
    private val frame: Frame,
    private val comparePriceText: String,
) : () -> Unit {
    override fun invoke() {
        onWatch(preview.indexOf(frame), preview, "hd", comparePriceText)
    }
}
