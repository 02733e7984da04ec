/*
 * Encodes text into a QR bit matrix with ZXing and paints it into a square ARGB bitmap for
 * Compose. Any exception thrown during encoding or bitmap creation is caught, and the function
 * returns null.
 */
package pro.lorsavel.app.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

/** Генерирует QR-код как ImageBitmap для вставки в Compose. */
fun qrImage(text: String, size: Int = 1024): ImageBitmap? = try {
    val matrix = MultiFormatWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        size,
        size,
        mapOf(EncodeHintType.MARGIN to 3, EncodeHintType.CHARACTER_SET to "UTF-8"),
    )
    val px = IntArray(size * size)
    for (y in 0 until size) {
        val row = y * size
        for (x in 0 until size) {
            // The matrix is indexed by column then row. Set modules become opaque black, and all
            // others opaque white.
            px[row + x] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }
    Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
} catch (e: Exception) {
    null
}
