/*
 * Draws a labeled, horizontally scrolling row of single-choice filter chips, along with the chip
 * itself. FilterRow compares each option with the selected string and passes that flag to
 * FilterChip, and a tap reports the option through onSelect. The caller owns the selection and
 * must pass the new value back in for the highlight to move. Each chip shares one interaction
 * source between focusable and clickable, so it can read its own focus state to style the border.
 */
package pro.lorsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Ряд чипов-фильтров с подписью и возможностью выбрать одно значение.
@Composable
fun FilterRow(
    label: String,
    options: List<String>,
    selected: String?,
    onSelect: (String) -> Unit,
    labelSize: TextUnit = 12.sp,
    chipSize: TextUnit = 13.sp
) {
    // An empty list draws nothing, not even the label.
    if (options.isEmpty()) return
    Column {
        Text(label, color = muted, fontSize = labelSize)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Options are compared by text, so duplicate strings all show as selected when one
            // matches, and a null selection matches none.
            items(options) { option ->
                FilterChip(
                    option,
                    option == selected,
                    textSize = chipSize,
                    onClick = { onSelect(option) }
                )
            }
        }
    }
}

// Чип с фокус-кольцом: выбранный, текущий в фокусе и обычный — разные рамки.
@Composable
fun FilterChip(
    text: String,
    selected: Boolean,
    accent: Boolean = false,
    textSize: TextUnit = 13.sp,
    horizontalPadding: Dp = 14.dp,
    verticalPadding: Dp = 8.dp,
    onClick: () -> Unit
) {
    // Remembering the source keeps the same instance across recompositions, so focus tracking is
    // not reset.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(
                when {
                    // Accent only matters when selected: selected with accent gives a beam fill
                    // and bg text, while selected without accent gives a surface fill and beam
                    // text.
                    selected && accent -> beam
                    selected -> surface
                    else -> Color.Transparent
                }
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = when {
                    // Focus takes precedence over selection. A focused chip gets a 2dp beam
                    // border, and a selected but unfocused chip gets a 1dp beam border. With
                    // indication set to null there is no ripple, so the border is the only focus
                    // cue.
                    focused -> beam
                    selected -> beam
                    else -> line
                },
                shape = RoundedCornerShape(20.dp)
            )
            .focusable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        color = when {
            selected && accent -> bg
            selected -> beam
            else -> muted
        },
        fontSize = textSize,
        fontWeight = FontWeight.Bold
    )
}
