/*
 * Draws a blog article's cover image and title, each sized for a wide or narrow layout chosen by
 * isWide. The cover image is built once, then either centered inside a full-width Box or emitted
 * directly.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.Ink
import pro.lorsavel.app.ui.Line
import pro.lorsavel.app.ui.NetImage

@Composable
private fun BlogArticleCover(url: String?, isWide: Boolean) {
    // Keeping the image in one lambda shares its crop, rounded corners and background, so only the
    // size modifiers differ between layouts.
    val cover: @Composable () -> Unit = {
        NetImage(
            url = coverUrl(url),
            contentDescription = null,
            modifier = if (isWide) {
                // Wide: 70% of the available width at a fixed 420 dp height, cropped to fill.
                Modifier
                    .fillMaxWidth(0.7f)
                    .height(420.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Line)
            } else {
                // Narrow: height follows width, so 320 dp wide gives 200 dp tall.
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.6f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Line)
            },
            contentScale = ContentScale.Crop,
        )
    }
    // On wide layouts the narrower cover is centered horizontally.
    if (isWide) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            cover()
        }
    } else {
        cover()
    }
}

/**
 * A null title shows as empty text, and line height stays 6 sp above font size in both layouts.
 */
@Composable
private fun BlogArticleTitle(title: String?, isWide: Boolean) = Text(
        text = title.orEmpty(),
        color = Ink,
        fontSize = if (isWide) 34.sp else 24.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = if (isWide) 40.sp else 30.sp,
)
