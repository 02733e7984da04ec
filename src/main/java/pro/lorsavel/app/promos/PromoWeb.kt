/*
 * Defines a private back label with a RowScope receiver, so it can only be placed in row content;
 * the text is bold, beam-coloured and 15 sp.
 */
package pro.lorsavel.app.promos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.beam

private val promoWebBackLabel: @Composable RowScope.() -> Unit = {
    Text("← Назад", color = beam, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
