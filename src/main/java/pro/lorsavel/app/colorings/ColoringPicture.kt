/*
 * A coloring sheet's picture, loaded through the API (withColoringMedia, with the user's token) and
 * decoded by decodeColoringPicture rather than the image loader. It loads again when the url or the
 * refresh counter changes; a spinner shows while loading, a muted mark when the picture failed.
 */
package pro.lorsavel.app.colorings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.muted

@Composable
fun ColoringPicture(preview: String, refresh: Int, contentDescription: String, modifier: Modifier) {
    // null while loading; a failure leaves Result.failure.
    val picture by produceState<Result<ImageBitmap>?>(null, preview, refresh) {
        value = null
        value = try {
            Result.success(withColoringMedia(preview) { decodeColoringPicture(it) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    Box(modifier.semantics { this.contentDescription = contentDescription }, contentAlignment = Alignment.Center) {
        val p = picture
        when {
            p == null -> CircularProgressIndicator(Modifier.size(24.dp), color = beam)
            p.isSuccess -> Image(p.getOrThrow(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            else -> Text("Нет рисунка", color = muted, fontSize = 11.sp)
        }
    }
}
