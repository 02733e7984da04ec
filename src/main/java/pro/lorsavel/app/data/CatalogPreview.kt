/*
 * Picks up to seven preview images from a frame list, steps a preview index over them, and tests
 * whether a cover image shows the same picture as some crop of a frame. The matcher shrinks the
 * cover and each candidate crop to 24×24 averaged RGB grids via sampleCatalogOpening, then
 * compares them channel by channel.
 */
package pro.lorsavel.app.data

/**
 * Frames of type "compare" and frames with blank images are dropped before the first seven are
 * taken.
 */
internal fun catalogPreviewImages(frames: List<Frame>): List<String> =
    frames.filter { it.type != "compare" && it.image.isNotBlank() }.take(7).map { it.image }

/**
 * The upper bound matches the seven-image cap, and -1 is always allowed. For example, index 6,
 * direction 1 and count 10 gives 6; with count 0 the result is always -1.
 */
internal fun catalogPreviewNext(index: Int, direction: Int, count: Int): Int =
    (index + direction).coerceIn(-1, (count.coerceIn(0, 7) - 1))

internal fun catalogSameOpening(
    coverWidth: Int,
    coverHeight: Int,
    coverPixel: (Int, Int) -> Int,
    frameWidth: Int,
    frameHeight: Int,
    framePixel: (Int, Int) -> Int,
): Boolean {
    // Anything under 24 pixels on a side cannot fill the 24×24 grid.
    if (minOf(coverWidth, coverHeight, frameWidth, frameHeight) < 24) return false
    val cover = sampleCatalogOpening(
        coverWidth,
        coverHeight,
        coverPixel,
        0.0,
        0.0,
        coverWidth.toDouble(),
        coverHeight.toDouble(),
    )
    val luma = (0 until 576).map { index ->
        val offset = index * 3
        (cover[offset] + cover[offset + 1] + cover[offset + 2]) / 3.0
    }
    val mean = luma.average()
    val variance = luma.sumOf { (it - mean) * (it - mean) } / luma.size
    // Nearly uniform covers are refused because they would falsely match many frames.
    if (variance < 100.0) return false

    val coverRatio = coverWidth.toDouble() / coverHeight
    val frameW = frameWidth.toDouble()
    val frameH = frameHeight.toDouble()
    // The crop keeps the cover's aspect ratio. For a 300×400 cover on an 800×600 frame, the crop
    // is 450×600; 450 < 520 fails the 65% check.
    val cropW = minOf(frameW, frameH * coverRatio)
    val cropH = cropW / coverRatio
    if (cropW < frameW * 0.65 || cropH < frameH * 0.65) return false
    val steps = 24
    // Either the crop width or its height equals the frame's, so the 25 offsets slide the crop
    // along only one axis.
    for (step in 0..steps) {
        val left = (frameW - cropW) * step / steps
        val top = (frameH - cropH) * step / steps
        val frame = sampleCatalogOpening(frameWidth, frameHeight, framePixel, left, top, cropW, cropH)
        val difference = cover.indices.sumOf { kotlin.math.abs(cover[it] - frame[it]) }.toDouble() / cover.size
        // Mean absolute channel difference on the 0–255 scale.
        if (difference < 7.0) return true
    }
    return false
}

private fun sampleCatalogOpening(
    width: Int,
    height: Int,
    pixel: (Int, Int) -> Int,
    left: Double,
    top: Double,
    openingWidth: Double,
    openingHeight: Double,
): IntArray {
    val output = IntArray(24 * 24 * 3)
    val samplesPerAxis = 6
    for (y in 0 until 24) {
        for (x in 0 until 24) {
            var red = 0
            var green = 0
            var blue = 0
            for (yy in 0 until samplesPerAxis) {
                for (xx in 0 until samplesPerAxis) {
                    // Only the central 80% of the opening is sampled, using a 6×6 grid of points
                    // per cell.
                    val normalizedX = 0.1 + ((x + (xx + 0.5) / samplesPerAxis) / 24.0) * 0.80
                    val normalizedY = 0.1 + ((y + (yy + 0.5) / samplesPerAxis) / 24.0) * 0.80
                    val imageX = (left + normalizedX * openingWidth).toInt().coerceIn(0, width - 1)
                    val imageY = (top + normalizedY * openingHeight).toInt().coerceIn(0, height - 1)
                    val color = pixel(imageX, imageY)
                    // Reads the low 24 bits of the pixel as packed RGB; any alpha byte is ignored.
                    red += (color shr 16) and 255
                    green += (color shr 8) and 255
                    blue += color and 255
                }
            }
            val samples = samplesPerAxis * samplesPerAxis
            val offset = (y * 24 + x) * 3
            output[offset] = red / samples
            output[offset + 1] = green / samples
            output[offset + 2] = blue / samples
        }
    }
    return output
}
