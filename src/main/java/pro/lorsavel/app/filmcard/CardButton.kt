/*
 * A card-style text button: outlined in beam, filled with beam while focused. Focusable for the
 * TV remote, whose OK press runs the same click through RemoteClick.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.remoteClick

/**
 * The caller's modifier is applied first, so width and placement come from outside. The height
 * defaults to 48dp. When focused, the fill turns beam and the text switches to bg so it stays
 * readable; otherwise the fill is transparent, the text is ink and a 1dp beam outline remains.
 */
@Composable
fun CardButton(
    text: String,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    click: () -> Unit,
) {
    // The focusable and the clickable share one remembered source, so the colours below follow
    // this button's own focus and survive recomposition.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    // The background is drawn after the clip so the fill follows the 14dp corners. The padding is
    // horizontal only, so the fixed height stays and the text is centred vertically.
    Box(
        modifier
            .height(height)
            .clip(RoundedCornerShape(14.dp))
            .background(if (focused) beam else Color.Transparent)
            .border(if (focused) 3.dp else 1.dp, beam, RoundedCornerShape(14.dp))
            .remoteClick(click)
            .focusable(interactionSource = src)
            .clickable(interactionSource = src, indication = null, onClick = click)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (focused) bg else ink, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}
