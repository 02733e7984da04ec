/*
 * PhoneActionTile builds a tappable rounded card with a filled circle badge above bold, centred
 * text, using the shared ui colours surface, line, beam, ink and bg. The caller supplies the icon
 * as a lambda. The tile hands that lambda bg as its drawing colour, so the icon stands out on the
 * beam circle. DiscussionIcon is one such icon: a speech bubble drawn on a Canvas.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.surface

@Composable
internal fun PhoneActionTile(
    text: String,
    modifier: Modifier = Modifier,
    icon: @Composable (Color) -> Unit,
    onClick: () -> Unit,
) {
    // clip comes before background and clickable so the fill and the press ripple stay inside the
    // rounded corners. padding comes after clickable, so the padded margin still takes taps. The
    // 110dp minimum height keeps tiles the same height, and CenterVertically centres the badge and
    // text in any extra height.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(surface)
            .border(1.dp, line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .heightIn(min = 110.dp)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .background(beam, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon draws in bg over the beam fill, not in ink.
            icon(bg)
        }
        Text(
            text = text,
            color = ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
internal fun DiscussionIcon(color: Color) {
    Canvas(Modifier.size(30.dp)) {
        val stroke = Stroke(width = 2.dp.toPx())
        // The bubble body spans 12–88% of the width and 12–72% of the height. On the 30dp canvas
        // that is about 3.6dp to 26.4dp across.
        drawRoundRect(
            color,
            topLeft = Offset(size.width * 0.12f, size.height * 0.12f),
            size = Size(size.width * 0.76f, size.height * 0.60f),
            cornerRadius = CornerRadius(6.dp.toPx()),
            style = stroke,
        )
        // The tail starts on the bubble's bottom edge at 0.72 and drops to 0.88. The path is left
        // open, so the stroke draws only two sides.
        val tail = Path().apply {
            moveTo(size.width * 0.26f, size.height * 0.72f)
            lineTo(size.width * 0.26f, size.height * 0.88f)
            lineTo(size.width * 0.44f, size.height * 0.72f)
        }
        drawPath(tail, color, style = stroke)
        // The dots sit at 0.42 of the height, the bubble's vertical middle ((0.12+0.72)/2). They
        // are 16% of the width apart.
        listOf(0.34f, 0.50f, 0.66f).forEach { x ->
            drawCircle(color, radius = 1.7.dp.toPx(), center = Offset(size.width * x, size.height * 0.42f))
        }
    }
}
