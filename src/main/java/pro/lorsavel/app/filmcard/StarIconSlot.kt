/*
 * Composable slot that passes the current favourite flag and the caller's color to IconStar at a
 * fixed 32 dp size.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pro.lorsavel.app.ui.IconStar

class StarIconSlot(
    private val isFav: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(color: Color) {
        // Reading isFav.value during composition makes this slot recompose when the flag changes.
        IconStar(isFav.value, color, Modifier.size(32.dp))
    }
}
