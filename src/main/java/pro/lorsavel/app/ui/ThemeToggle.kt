/*
 * Draws the theme switch as a 56 by 30 dp pill and flips AppTheme when tapped. The thumb position
 * and the track colour both animate from AppTheme.dark, so the switch follows the shared state
 * rather than keeping its own. Because bg, line and beam are theme getters, the thumb and borders
 * recolour at once while the pill background fades.
 */
package pro.lorsavel.app.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

/**
 * Переключатель тёмной/светлой темы: пилюля с ползунком, солнце слева, луна справа.
 * Нажатие переключает AppTheme.
 */
@Composable
fun ThemeToggle(modifier: Modifier = Modifier) {
    val dark = AppTheme.dark
    // In dark mode the thumb sits at 56 - 24 - 3 = 29 dp. Its 24 dp circle then ends at 53 dp,
    // leaving the same 3 dp gap from the right edge that light mode leaves on the left.
    val thumb by animateDpAsState(
        targetValue = if (dark) 56.dp - 24.dp - 3.dp else 3.dp,
        label = "themeThumbOffset",
    )
    val track by animateFloatAsState(targetValue = if (dark) 1f else 0f, label = "themeTrack")
    // track moves from 0 to 1 during the animation, and lerp blends the two pill colours by it. A
    // track value of 0.5 gives the colour halfway between them.
    val pillBg = lerp(Color(0xFFEADFC7), Color(0xFF2A241C), track)

    // indication = null removes the ripple, so the sliding thumb is the only feedback for a tap.
    Box(
        modifier = modifier
            .size(width = 56.dp, height = 30.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(pillBg)
            .border(1.dp, line, RoundedCornerShape(15.dp))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { AppTheme.toggle() }
            .padding(0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // иконки по краям: активная — цветом акцента, другая блёклая
        IconSun(color = if (!dark) beam else Color.White.copy(alpha = 0.6f), modifier = Modifier.align(Alignment.CenterStart).padding(start = 6.dp).size(14.dp))
        IconMoon(color = if (dark) beam else Color.Black.copy(alpha = 0.6f), modifier = Modifier.align(Alignment.CenterEnd).padding(end = 6.dp).size(13.dp))
        // The thumb is drawn after the icons, so it covers whichever icon it rests over and leaves
        // the other one visible.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = thumb)
                .size(24.dp)
                .clip(CircleShape)
                .background(bg)
                .border(1.dp, line, CircleShape),
        )
    }
}
