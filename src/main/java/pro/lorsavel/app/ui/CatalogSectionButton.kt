/*
 * Draws a full-width clickable catalogue row: a 25 dp section icon followed by a bold label.
 * CatalogSectionIcon picks the drawable from tales and tints only the fox with beam, leaving the
 * other image in its own colours.
 */
package pro.lorsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pro.lorsavel.app.R

/** Иконка раздела: для сказок — лиса с подкраской цветом луча, иначе — Чебурашка. */
@Composable
fun CatalogSectionIcon(tales: Boolean, modifier: Modifier = Modifier) {
    // The image has no content description, so accessibility services read only the label beside
    // it.
    Image(
        painter = painterResource(if (tales) R.drawable.menu_fox else R.drawable.menu_cheburashka),
        contentDescription = null,
        modifier = modifier,
        colorFilter = if (tales) ColorFilter.tint(beam) else null
    )
}

/** Кнопка раздела каталога: иконка + подпись в скруглённой рамке. */
@Composable
fun CatalogSectionButton(label: String, tales: Boolean, onClick: () -> Unit) {
    // The same shape is passed to clip and border, so the outline follows the clipped fill
    // exactly.
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background and clickable, so the fill and the press ripple stay inside the
    // rounded corners. Padding comes after clickable, so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(surface)
            .border(1.dp, line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        CatalogSectionIcon(tales, Modifier.size(25.dp))
        Text(text = label, fontSize = 16.sp, color = ink, fontWeight = FontWeight.Bold)
    }
}
