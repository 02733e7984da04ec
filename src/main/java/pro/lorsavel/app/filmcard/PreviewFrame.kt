/*
 * One plain thumbnail of the card's preview strip; taps open the frame. Larger on a TV client
 * (PreviewSize.tv).
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.NetImage

@Composable
internal fun PreviewFrame(image: String, onPreview: () -> Unit) {
    NetImage(
        coverUrl(image), "Кадр",
        Modifier
            .size(if (PreviewSize.tv) 240.dp else 160.dp, if (PreviewSize.tv) 180.dp else 120.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onPreview),
    )
}
