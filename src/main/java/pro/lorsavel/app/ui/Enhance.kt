/*
 * Applies a gentle tone and colour boost to a bitmap. It computes each pixel's Rec. 709 luminance,
 * averages it into 4×4 blocks, and box-blurs that coarse grid. It then samples the blurred grid
 * bilinearly per pixel and uses it for midtone local contrast, a brightness-weighted gain, a
 * contrast stretch about 0.5 and a saturation boost. Both per-pixel passes split rows across up to
 * four threads through parallelRows. alive() is polled between stages, and any false result makes
 * the function return null instead of a bitmap.
 */
package pro.lorsavel.app.ui

import android.graphics.Bitmap

/**
 * Лёгкое «улучшение»: локальный тон и умеренная насыщенность. Локальные тона
 * поднимают тени, мягко прижимают блики и сжимают чрезмерно контрастные места.
 * Ноль — исходный кадр; 100 — умеренное усиление (не резкое). Цветовой баланс
 * не трогаем.
 */
fun enhanceBitmap(src: Bitmap, level: Int, alive: () -> Boolean): Bitmap? {
    // Scaled to 0..1. At 0 every gain below becomes 1 and detail becomes 0, so colours come back
    // unchanged up to rounding.
    val s = level.coerceIn(0, 100) / 100f
    val w = src.width; val h = src.height
    val n = w * h
    val px = IntArray(n)
    src.getPixels(px, 0, w, 0, 0, w, h)

    val lum = FloatArray(n)
    // Each worker writes only its own row range of lum, so no locking is needed.
    parallelRows(h) { a, b ->
        var i = a * w
        val end = b * w
        while (i < end) {
            val p = px[i]
            val r = ((p shr 16) and 0xFF) / 255f
            val g = ((p shr 8) and 0xFF) / 255f
            val bl = (p and 0xFF) / 255f
            lum[i] = 0.2126f * r + 0.7152f * g + 0.0722f * bl; i++
        }
    }
    // parallelRows joins all workers first, so the whole pass finishes before this check.
    if (!alive()) return null

    val block = 4
    // Ceiling division gives a partial edge block its own cell, e.g. w = 10 gives bw = 3, with the
    // last block covering two columns.
    val bw = (w + block - 1) / block
    val bh = (h + block - 1) / block
    val low = FloatArray(bw * bh)
    for (by in 0 until bh) for (bx in 0 until bw) {
        var sum = 0f; var cnt = 0
        for (y in by * block until minOf(h, by * block + block))
            for (x in bx * block until minOf(w, bx * block + block)) { sum += lum[y * w + x]; cnt++ }
        // cnt is never zero, because every block starts inside the image.
        low[by * bw + bx] = sum / cnt
    }
    // The radius is about one 45th of the longer side, in block units, e.g. 4000 px → 88 → 22
    // cells, never below 1.
    val blurred = boxBlur(low, bw, bh, (maxOf(w, h) / 45 / block).coerceAtLeast(1), alive)
        ?: return null

    // At level 100 these are 0.40, 1.15, 0.10, 1.08, 1.05 and 1.3.
    val satAmt = s * 0.40f
    val satGain = 1f + s * 0.15f
    val liftAmt = s * 0.10f
    val liftGain = 1f + s * 0.08f
    val outGain = 1f + s * 0.05f
    val detail = s * 1.3f

    parallelRows(h) { a, b ->
        for (y in a until b) {
            // A cancelled worker stops early, and the check after the pass discards the partial
            // pixels.
            if (!alive()) return@parallelRows
            // Bilinear upsample: maps block-center coordinates back to pixels.
            val fy = ((y + 0.5f) / block - 0.5f).coerceIn(0f, (bh - 1).toFloat())
            val y0 = fy.toInt(); val y1 = minOf(bh - 1, y0 + 1); val ty = fy - y0
            for (x in 0 until w) {
                val i = y * w + x
                val p = px[i]
                val rSrc = ((p shr 16) and 0xFF) / 255f
                val gSrc = ((p shr 8) and 0xFF) / 255f
                val bSrc = (p and 0xFF) / 255f
                val lm = lum[i]
                val fx = ((x + 0.5f) / block - 0.5f).coerceIn(0f, (bw - 1).toFloat())
                val x0 = fx.toInt(); val x1 = minOf(bw - 1, x0 + 1); val tx = fx - x0
                val t00 = y0 * bw + x0; val t01 = y0 * bw + x1
                val t10 = y1 * bw + x0; val t11 = y1 * bw + x1
                val ml = (blurred[t00] * (1 - tx) + blurred[t01] * tx) * (1 - ty) +
                        (blurred[t10] * (1 - tx) + blurred[t11] * tx) * ty
                // Mild local contrast around a blurred luminance envelope,
                // strongest in the midtones and fading towards black and white.
                val gray = 1f - (2f * lm - 1f) * (2f * lm - 1f)
                // Positive when the pixel is brighter than its surroundings, pushing it further
                // away from them. The same offset goes to all three channels.
                val delta = (lm - ml) * detail * gray
                // Grows with luminance squared, so brighter pixels get more gain, up to 1.1 at lm
                // = 1 and level 100.
                val lift = 1f + liftAmt * lm * lm
                var r = (rSrc + delta) * lift * liftGain
                var g = (gSrc + delta) * lift * liftGain
                var bb = (bSrc + delta) * lift * liftGain

                // middle-tone contrast before saturation
                r = ((r - 0.5f) * outGain) + 0.5f
                g = ((g - 0.5f) * outGain) + 0.5f
                bb = ((bb - 0.5f) * outGain) + 0.5f

                // The floor avoids dividing by zero on pure black.
                val mx = maxOf(r, g, bb).coerceAtLeast(0.0001f)
                val mn = minOf(r, g, bb)
                val smax = ((mx - mn) / mx).coerceIn(0f, 1f)
                // чем насыщеннее пиксель, тем меньше прибавки — без клипов и перенасыщения
                val satF = satGain * (1f + satAmt * (1f - smax))
                // Scaling the channels around this luminance keeps it unchanged before clamping.
                val yy = 0.2126f * r + 0.7152f * g + 0.0722f * bb
                r = (yy + (r - yy) * satF).coerceIn(0f, 1f)
                g = (yy + (g - yy) * satF).coerceIn(0f, 1f)
                bb = (yy + (bb - yy) * satF).coerceIn(0f, 1f)

                // Keeps the source alpha. The channels are clamped to 0..1 first, so the shifted
                // bytes cannot overflow into neighbours.
                px[i] = (p and -0x1000000) or
                        ((r * 255f + 0.5f).toInt() shl 16) or
                        ((g * 255f + 0.5f).toInt() shl 8) or
                        (bb * 255f + 0.5f).toInt()
            }
        }
    }
    if (!alive()) return null
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    out.setPixels(px, 0, w, 0, 0, w, h)
    return out
}

private fun parallelRows(h: Int, body: (Int, Int) -> Unit) {
    val workers = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
    // Ceiling step, e.g. h = 10 with 4 workers gives rows 0–3, 3–6, 6–9 and 9–10. A small h can
    // leave trailing ranges empty, which is harmless.
    val step = (h + workers - 1) / workers
    val threads = ArrayList<Thread>(workers)
    for (worker in 0 until workers) {
        val start = minOf(h, worker * step)
        val end = minOf(h, (worker + 1) * step)
        val thread = Thread { body(start, end) }
        threads.add(thread)
        thread.start()
    }
    // Joining guarantees every worker's writes are visible to the caller before it continues.
    threads.forEach(Thread::join)
}

private fun boxBlur(
    src: FloatArray,
    w: Int,
    h: Int,
    radius: Int,
    alive: () -> Boolean,
): FloatArray? {
    var input = src
    val output = FloatArray(w * h)
    val temp = FloatArray(w * h)
    val divisor = radius * 2 + 1
    // Two passes of the box blur give a smoother, tent-like falloff than one.
    repeat(2) {
        for (y in 0 until h) {
            val row = y * w
            var sum = 0f
            // Out-of-range indices are clamped, so the edge values are repeated.
            for (x in -radius..radius) sum += input[x.coerceIn(0, w - 1) + row]
            for (x in 0 until w) {
                temp[row + x] = sum / divisor
                // Sliding window: add the sample entering on the right and drop the one leaving on
                // the left, keeping 2·radius+1 terms.
                sum += input[(x + radius + 1).coerceAtMost(w - 1) + row]
                sum -= input[(x - radius).coerceAtLeast(0) + row]
            }
        }
        if (!alive()) return null
        for (x in 0 until w) {
            var sum = 0f
            for (y in -radius..radius) sum += temp[y.coerceIn(0, h - 1) * w + x]
            for (y in 0 until h) {
                output[x + y * w] = sum / divisor
                sum += temp[x + (y + radius + 1).coerceAtMost(h - 1) * w]
                sum -= temp[x + (y - radius).coerceAtLeast(0) * w]
            }
        }
        // The next pass reads output while writing temp, then rewrites output from temp, so the
        // two never overlap.
        input = output
    }
    return input
}
