/*
 * Holds one shared composable lambda for the content of a row-based back button. It draws a 22 dp
 * back icon, an 8 dp gap and a bold label, all in the beam colour. Because it is a field of an
 * object, every caller reuses the same lambda instead of building a new one.
 */
package pro.lorsavel.app.discussion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import pro.lorsavel.app.ui.IconBack
import pro.lorsavel.app.ui.beam

internal object ComposableSingletonsDiscussionScreenKt {
  // Содержимое кнопки «Назад»: иконка, отступ и подпись.
  public val backButtonContent: @Composable RowScope.() -> Unit = {
        IconBack(color = beam, modifier = Modifier.size(22.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Назад", color = beam, fontWeight = FontWeight.Bold)
      }
}
