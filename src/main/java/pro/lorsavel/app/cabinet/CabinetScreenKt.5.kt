/*
 * Shows a small round help button that toggles a popup tip. One remembered flag, expanded, ties it
 * together: a tap on the circle flips it, the popup's dismiss request clears it, and the popup
 * exists only while it is true. A custom position provider centres the popup under the icon, keeps
 * it inside window margins, and flips it above the icon when it would run off the bottom.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line

// Small round "?" button that toggles a popup with a text tip.
@Composable
private fun HelpBubble(text: String) {
    var expanded by remember { mutableStateOf(false) }
    val gap = 8.dp
    // The gap is converted to whole pixels once because positioning works in integer pixels; it is
    // both the icon-to-popup distance and the minimum margin from the window edges.
    val gapPx = with(LocalDensity.current) { gap.roundToPx() }
    Box {
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(line)
                .clickable { expanded = !expanded },
            contentAlignment = Alignment.Center,
        ) {
            Text("?", color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        if (expanded) {
            val provider = object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                ): IntOffset {
                    // Центрируем попап по иконке и зажимаем в границы экрана,
                    // чтобы справочная карта оставалась полностью видной.
                    val anchorCenterX = anchorBounds.left + anchorBounds.width / 2
                    val unclampedX = anchorCenterX - popupContentSize.width / 2
                    // The lower bound keeps maxX at least gapPx so coerceIn always gets a valid
                    // range; a popup too wide for the window then pins at gapPx. Example: window
                    // 1080, popup 400, gap 21 gives maxX 659, so an anchor centre of 1000
                    // (unclamped 800) yields x 659.
                    val maxX = (windowSize.width - popupContentSize.width - gapPx)
                        .coerceAtLeast(gapPx)
                    var x = unclampedX.coerceIn(gapPx, maxX)
                    var y = anchorBounds.bottom + gapPx

                    // If the popup doesn't fit above the icon either, y is clamped to gapPx and
                    // the popup may cover the icon.
                    if (y + popupContentSize.height > windowSize.height) {
                        y = (anchorBounds.top - gapPx - popupContentSize.height)
                            .coerceAtLeast(gapPx)
                    }

                    return IntOffset(x, y)
                }
            }
            Popup(
                popupPositionProvider = provider,
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true),
            ) {
                Box(
                    modifier = Modifier
                        .widthIn(max = 290.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ink)
                        .padding(12.dp),
                ) {
                    // The tip uses ink as its background and bg as its text colour.
                    Text(text, color = bg, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
        }
    }
}
