/*
 * Draws one private cabinet card as a rounded surface column: a muted title with an optional bold
 * badge, an optional bold value, an optional note and an outlined full-width button pinned to the
 * bottom that calls onClick.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.surface

@Composable
private fun CabCard(title: String, value: String, buttonText: String,
                    modifier: Modifier = Modifier, badge: String? = null,
                    badgeColor: Color = muted, note: String? = null, onClick: () -> Unit) {
    // The caller's modifier comes first, so any size or weight it sets also bounds the clipped,
    // padded background.
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(surface).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Заголовок и бейдж (ставка/статус) выровнены по нижнему краю.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Бейдж мельче подписи и в жирном.
            Text(title, color = muted, fontSize = 13.sp)
            if (badge != null) {
                Text(badge, color = badgeColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        // An empty value drops the row entirely; a value of exactly 12 characters still gets 20sp,
        // and 13 characters switches to 16sp.
        if (value.isNotEmpty()) {
            // Длинное значение (длиннее 12 символов) — мельче (16sp), короткое — 20sp;
            // не более 2 строк, остальное обрезается многоточием.
            Text(value, color = ink,
                fontSize = if (value.length > 12) 16.sp else 20.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
        if (note != null) { Text(note, color = muted, fontSize = 11.sp, lineHeight = 14.sp) }
        // The weighted spacer takes any leftover height and pushes the button to the bottom, but
        // only when the caller gives the column a bounded height.
        Spacer(Modifier.weight(1f))
        // Кнопка на всю ширину карточки, текст по центру.
        val source = remember { MutableInteractionSource() }
        // Clipping comes before border and clickable, so the outline and touch area follow the
        // 20dp pill; the padding after clickable makes the 10dp vertical inset tappable too, and
        // indication = null shows no press effect.
        Box(
            Modifier.fillMaxWidth().padding(top = 4.dp)
                .clip(RoundedCornerShape(20.dp)).border(1.dp, line, RoundedCornerShape(20.dp))
                .clickable(interactionSource = source, indication = null,
                    onClick = onClick).padding(vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) { Text(buttonText, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1) }
    }
}
