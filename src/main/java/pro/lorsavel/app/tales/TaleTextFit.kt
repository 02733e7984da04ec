/*
 * Binary search that assumes measured height never grows as width widens, costing about log2 of
 * the width range in measurements.
 */
package pro.lorsavel.app.tales

/**
 * Returns the narrowest width between [initialWidth] and [maximumWidth] whose measured height
 * fits within [height]; returns [maximumWidth] if no narrower width fits.
 */
fun fitTaleTextWidth(
    initialWidth: Int,
    maximumWidth: Int,
    height: Int,
    measureHeight: (Int) -> Int,
): Int {
    require(initialWidth > 0 && maximumWidth >= initialWidth && height >= 0)
    if (measureHeight(initialWidth) <= height) return initialWidth

    var low = initialWidth
    var high = maximumWidth
    while (low < high) {
        // Midpoint written this way avoids Int overflow; low 100, high 200 gives 150.
        val candidate = low + ((high - low) / 2)
        if (measureHeight(candidate) <= height) {
            high = candidate
        } else {
            low = candidate + 1
        }
    }
    return low
}
