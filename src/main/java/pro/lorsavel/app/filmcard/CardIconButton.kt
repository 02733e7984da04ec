/*
 * A round icon button for the film card. The glyph draws itself in the colour the button hands
 * it: beam when focused, ink when enabled, muted when not. Clickable only while enabled; on TV it
 * is focusable and the remote's OK runs the click.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.remoteClick
import androidx.compose.ui.unit.dp

@Composable
fun CardIconButton(
    glyphContent: @Composable (Color) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isTv: Boolean,
    onClick: () -> Unit,
) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val focusMod = if (isTv) Modifier.remoteClick { if (enabled) onClick() }.focusable(interactionSource = src) else Modifier
    Box(
        modifier
            .size(if (isTv) 56.dp else 48.dp)
            .clip(CircleShape)
            .border(if (focused) 3.dp else 1.dp, if (focused) beam else line, CircleShape)
            .then(focusMod)
            .clickable(enabled = enabled, interactionSource = src, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { glyphContent(if (focused) beam else if (enabled) ink else muted) }
}
