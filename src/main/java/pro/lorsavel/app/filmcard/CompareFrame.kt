/*
 * A before/after thumbnail of the card's preview strip: the left half shows the frame before
 * restoration, the right half after it. Taps open the comparison.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.NetImage

@Composable
internal fun CompareFrame(imageBefore: String, imageAfter: String, onCompare: () -> Unit) {
    Row(
        Modifier
            .size(if (PreviewSize.tv) 240.dp else 160.dp, if (PreviewSize.tv) 180.dp else 120.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onCompare),
    ) {
        NetImage(coverUrl(imageBefore), "До", Modifier.weight(1f).fillMaxHeight(), ContentScale.Crop)
        NetImage(coverUrl(imageAfter), "После", Modifier.weight(1f).fillMaxHeight(), ContentScale.Crop)
    }
}
