/*
 * Small pieces the voice screens share: their colours (light ink on the dark voice screens, the
 * record red, the amber accent), a dimmed overlay with a card for their dialogs, and its button.
 */
package pro.lorsavel.app.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.readerDarkBg
import pro.lorsavel.app.ui.readerDarkInk
import pro.lorsavel.app.ui.remoteClick

internal val readerInk = readerDarkInk
internal val RecRed = Color(0xFFE5484D)
internal val Amber = Color(0xFFF2A93B)

/** A dimmed screen with a centred card; taps outside the card go nowhere. */
@Composable
internal fun DimDialog(content: @Composable ColumnScope.() -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).pointerInput(Unit) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 460.dp).padding(20.dp).clip(RoundedCornerShape(18.dp))
                .background(readerDarkBg).border(1.dp, readerInk.copy(alpha = 0.2f), RoundedCornerShape(18.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

/** A full-width dialog button; the primary one is filled with the amber accent. */
@Composable
internal fun DialogButton(label: String, primary: Boolean = false, onClick: () -> Unit) {
    Text(
        label,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (primary) Amber else readerInk.copy(alpha = 0.1f))
            .remoteClick(onClick).clickable(onClick = onClick).padding(vertical = 12.dp, horizontal = 14.dp),
        color = if (primary) readerDarkBg else readerInk, fontSize = 16.sp, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
