/*
 * Maps a touch position on the progress bar to a frame index.
 */
package pro.lorsavel.app.reader

/** Linear frame for the pointer's current share of the bar: first frame at the far left, final
 * frame at the far right. Returns null for a non-positive/non-finite width, an empty film, or a
 * non-finite coordinate.
 *
 * Uses a floor, not `roundToInt`: a release at 0.5 frames stays on frame 0, and the result is
 * clamped so the right edge selects the final frame. */
fun readerFrameAt(x: Float, width: Float, total: Int): Int? {
    if (total <= 0 || !width.isFinite() || width <= 0f || !x.isFinite()) return null
    // Example: width 100, total 4: x 37.5 gives 1.5, floored to 1; x 100 gives 4, clamped to 3.
    return ((x.coerceIn(0f, width) / width * total).toInt()).coerceIn(0, total - 1)
}
