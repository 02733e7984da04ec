/*
 * Keeps the film card screen's icon and hint-text composables as values in one object, so callers
 * always get the same lambda instances.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.IconMic
import pro.lorsavel.app.ui.IconPalette
import pro.lorsavel.app.ui.muted

internal object FilmCardScreenLambdas {
    /**
     * Mic and palette icons are fixed at 30 dp here, and the caller supplies only the tint.
     */
    val micIcon: @Composable (Color) -> Unit = { color: Color -> IconMic(color, Modifier.size(30.dp)) }
    /**
     * DiscussionIcon gets no size modifier, so it keeps its own default size.
     */
    val discussionIcon: @Composable (Color) -> Unit = { color: Color -> DiscussionIcon(color) }
    val paletteIcon: @Composable (Color) -> Unit = { color: Color -> IconPalette(color, Modifier.size(30.dp)) }
    val exampleText: @Composable () -> Unit = {
        Text("Например: на кадре 7 «нолобок» вместо «колобок»", color = muted, fontSize = 14.sp)
    }
}
