/*
 * Decodes an image stream into a Compose ImageBitmap for display.
 */
package pro.lorsavel.app.colorings

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.InputStream

suspend fun decodeColoringPicture(stream: InputStream): ImageBitmap {
    // BitmapFactory returns null for data it cannot decode, and that null becomes an
    // IllegalArgumentException.
    val bitmap = BitmapFactory.decodeStream(stream)
        ?: throw IllegalArgumentException("Не удалось прочитать рисунок")
    return bitmap.asImageBitmap()
}
