/*
 * Holds a reusable composable lambda for a row, such as a button's content, that draws a bold 24sp
 * arrow in the ink colour.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.ink

object ComposableSingletonsStorageScreen {
    // Back arrow label.
    val backArrow: @Composable RowScope.() -> Unit = {
        Text(
            text = "←",
            color = ink,
            fontSize = 24.sp,
            fontWeight = FontWeight(700),
        )
    }
}
