/*
 * The card-style back button: the back arrow and a bold «Назад» in beam, focusable for the TV
 * remote, whose OK runs the same click through RemoteClick.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.IconBack
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.remoteClick

/**
 * Focus is shown only by the outline: focused gives a 3dp beam border, unfocused a 1dp transparent
 * one. With indication = null there is no ripple, so on a TV the border is the only sign of where
 * the remote is.
 */
@Composable
fun BackButtonCard(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The focusable and the clickable share this one source, so the focus read below is the focus
    // of this button. Remembering it keeps the same source across recompositions.
    val src = remember { MutableInteractionSource() }
    // Read as State, so a focus change recomposes the row and swaps the border.
    val focused by src.collectIsFocusedAsState()
    // The padding comes last, inside clickable, so the padded area around the icon and text is
    // also part of the tap target.
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .border(if (focused) 3.dp else 1.dp, if (focused) beam else Color.Transparent, RoundedCornerShape(14.dp))
            .remoteClick(onClick)
            .focusable(interactionSource = src)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the label stay in beam whether or not the button is focused.
        IconBack(beam, Modifier.size(22.dp))
        Spacer(Modifier.width(8.dp))
        Text("Назад", color = beam, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}
