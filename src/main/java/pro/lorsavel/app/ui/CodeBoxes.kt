/*
 * Draws a row of fixed-size cells that show the digits of value, layered over one BasicTextField
 * whose own text and cursor are transparent and whose inner field is stretched invisibly across
 * the row so it still takes taps and keys. Each edit is reduced to digits, cut to length and
 * passed to onValueChange, so the cells only change once the caller feeds that string back as
 * value. onComplete fires when an edit first fills every cell, and again on the keyboard's Done
 * action while the code is full. Focus is tracked locally and decides which cell gets the
 * highlighted border.
 */
package pro.lorsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Big numeric boxes for entering a fixed-length digit code.
 * A single hidden TextField captures the input; the visible cells are purely
 * a rendering of [value].
 */
@Composable
fun CodeBoxes(
    value: String,
    length: Int,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isTv: Boolean = false,
    boxWidth: Dp = if (isTv) 56.dp else 46.dp,
    boxHeight: Dp = if (isTv) 68.dp else 56.dp,
    onComplete: (String) -> Unit = {},
) {
    // Set only by onFocusChanged and read while drawing the cells, so no cell is highlighted while
    // the field is unfocused.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // For length 4 and value "12", an edit to "12a34" becomes "1234", which differs from value and
    // so also triggers onComplete; an edit that leaves a full code unchanged does not fire it
    // again.
    BasicTextField(
        value = value,
        onValueChange = { new ->
            val digits = new.filter(Char::isDigit).take(length)
            onValueChange(digits)
            if (digits.length == length && digits != value) onComplete(digits)
        },
        textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { if (value.length == length) onComplete(value) }),
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        modifier = modifier.onFocusChanged { focused.value = it.isFocused },
        decorationBox = {
            Box {
                // TV mode uses wider gaps as well as larger cells and text.
                Row(horizontalArrangement = Arrangement.spacedBy(if (isTv) 12.dp else 8.dp)) {
                    // The highlighted cell is the next empty one: value "12" with length 4 marks
                    // index 2, and a full value of 4 is capped to index 3 so the last cell stays
                    // marked.
                    repeat(length) { index ->
                        val isCursor = focused.value && index == value.length.coerceAtMost(length - 1)
                        // Cells past the end of value get an empty string rather than failing on a
                        // missing index.
                        val char = value.getOrNull(index)?.toString().orEmpty()
                        // Only the border colour changes for the highlighted cell: beam there and
                        // line elsewhere.
                        Box(
                            modifier = Modifier
                                .size(boxWidth, boxHeight)
                                .clip(shape)
                                .background(surface)
                                .border(1.5.dp, if (isCursor) beam else line, shape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                char,
                                color = ink,
                                fontSize = if (isTv) 30.sp else 24.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                }
                // invisible-but-focusable field spanning the boxes
                Box(modifier = Modifier.matchParentSize().alpha(0f)) { it() }
            }
        },
    )
}
