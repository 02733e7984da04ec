/*
 * Draws a modal exit confirmation over the whole screen: a dimmed backdrop, a centred card with a
 * question, and two equal-width buttons. The caller owns the focus index `selected` and both
 * callbacks, and the dialog keeps no state of its own, so moving focus means recomposing with a
 * new index. Tapping the backdrop counts as choosing No.
 */
package pro.lorsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ExitDialog(selected: Int, onYes: () -> Unit, onNo: () -> Unit) {
    // The backdrop fills the screen, so it both dims the content behind it and catches every tap
    // outside the card, sending that tap to onNo.
    Box(
        Modifier.fillMaxSize().background(Color(0xB314100A))
            .pointerInput(Unit) { detectTapGestures(onTap = { onNo() }) },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            // Taps inside the card are consumed so they don't dismiss the dialog via the backdrop
            Modifier.padding(24.dp).widthIn(max = 560.dp).fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(surface).border(1.5f.dp, beam.copy(alpha = .55f), RoundedCornerShape(22.dp))
                .pointerInput(Unit) { detectTapGestures { } }.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Выйти из приложения?", color = ink, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, textAlign = TextAlign.Center, lineHeight = 36.sp)
            Text("Вы действительно хотите выйти?", color = muted, fontSize = 20.sp, textAlign = TextAlign.Center)
            // Both buttons get weight 1f, so they split the row width equally whatever the length
            // of their labels.
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // selected is 0 for Yes and 1 for No; any other value, such as -1, leaves both
                // buttons unhighlighted.
                ExitButton("Да", selected == 0, Modifier.weight(1f), onYes)
                ExitButton("Нет", selected == 1, Modifier.weight(1f), onNo)
            }
        }
    }
}

@Composable private fun ExitButton(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // Remembered so the same interaction source survives recomposition instead of being recreated
    // on each pass.
    val source = remember { MutableInteractionSource() }
    // With indication set to null there is no press ripple, so the only visible state is
    // selection, shown by swapping the fill, border width and border colour.
    Box(
        modifier
            .heightIn(min = 60.dp)
            .clip(shape)
            .background(if (selected) beam else bg)
            .border(if (selected) 3.dp else 1.5f.dp, if (selected) Color.White else line, shape)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When selected, the label takes the unselected button background colour, so the text
        // stays readable against the filled button.
        Text(text, color = if (selected) bg else ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}
