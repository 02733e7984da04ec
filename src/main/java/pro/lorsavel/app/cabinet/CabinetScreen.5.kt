/*
 * Draws two kinds of card-style rows for the cabinet screen, each a rounded, bordered row on the
 * surface color with text on the left and an optional CabButton on the right. SubPlanRow shows a
 * plan label, its price in rubles, an optional savings line and an action button. FamRow shows one
 * line of text with an optional button. Both take isTv to switch to larger fonts, padding and
 * corners for TV layouts.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.surface

@Composable
private fun SubPlanRow(label: String, price: Int, savings: Int?, busy: Boolean, isTv: Boolean = false, onClick: () -> Unit) {
    // Only TV rows are capped at 620dp, so on phones the plan row spans the full width.
    Row(Modifier.fillMaxWidth().then(if (isTv) Modifier.widthIn(max = 620.dp) else Modifier)
        .clip(RoundedCornerShape(14.dp)).background(surface)
        .border(1.dp, line, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Column {
            Text(label, color = ink, fontSize = if (isTv) 20.sp else 16.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            Text("$price ₽", color = beam, fontSize = if (isTv) 18.sp else 14.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            // The savings line is left out when savings is null, so a zero value still shows a
            // line.
            if (savings != null) Text("экономия $savings ₽", color = muted, fontSize = if (isTv) 15.sp else 12.sp)
        }
        // While busy the button label becomes "…", but the same onClick is still passed.
        CabButton(if (busy) "…" else "Оформить", filled = true, isTv = isTv, onClick = onClick)
    }
}

@Composable
private fun FamRow(text: String, isTv: Boolean, buttonText: String? = null, onButtonClick: (() -> Unit)? = null) {
    // Unlike SubPlanRow, the 620dp width cap applies here on every device.
    Row(
        Modifier.fillMaxWidth().widthIn(max = 620.dp)
            .clip(RoundedCornerShape(if (isTv) 12.dp else 10.dp)).background(surface)
            .border(1.dp, line, RoundedCornerShape(if (isTv) 12.dp else 10.dp))
            .padding(horizontal = if (isTv) 16.dp else 12.dp, vertical = if (isTv) 14.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the text all the space the button leaves, so long text wraps instead of
        // pushing the button off the row.
        Text(text, color = ink, fontSize = if (isTv) 17.sp else 13.sp, modifier = Modifier.weight(1f).padding(end = 8.dp))
        // The button appears only when both its label and its callback are given.
        if (buttonText != null && onButtonClick != null) {
            CabButton(buttonText, isTv = isTv, onClick = onButtonClick)
        }
    }
}
