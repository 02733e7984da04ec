/*
 * Defines a private back label with a RowScope receiver: bold, beam-coloured text that keeps the
 * default font size.
 */
package pro.lorsavel.app.promos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import pro.lorsavel.app.ui.beam

private val voiceGuideBackLabel: @Composable RowScope.() -> Unit = {
    Text("← Назад", color = beam, fontWeight = FontWeight.Bold)
}
