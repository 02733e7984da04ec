/*
 * Holds fixed Compose lambdas that draw the text labels for the voice-sharing and voice-report
 * dialogs: titles, field labels and button captions. Each value is built once, when the object is
 * first used, so screens can pass the same lambda on every recomposition instead of allocating a
 * new one.
 */
package pro.lorsavel.app.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsVoiceScreens {
  /**
   * Lambdas with a RowScope receiver fit row-scoped slots such as button content, while the plain
   * ones serve as titles or text-field labels.
   */
  val revokeLinkButtonText: @Composable RowScope.() -> Unit =
      @Composable
      {
          Text(text = "Отозвать ссылку", color = RecRed, fontWeight = FontWeight.Bold)
      }

  val cancelButtonText: @Composable RowScope.() -> Unit =
      @Composable
      {
          // The cancel caption uses readerInk at 70% alpha, so it looks dimmer than the bold
          // action captions.
          Text(text = "Отмена", color = readerInk.copy(0.7f), fontWeight = FontWeight.Bold)
      }

  val shareDialogTitle: @Composable () -> Unit =
      @Composable { Text(text = "Поделиться озвучкой", color = readerInk, fontWeight =
          FontWeight.Bold) }

  val authorNameLabel: @Composable () -> Unit = @Composable { Text(text = "Подпись автора (необязательно)") }

  val authorNamePlaceholder: @Composable () -> Unit = @Composable { Text(text = "Друг") }

  val reportDialogTitle: @Composable () -> Unit =
      @Composable { Text(text = "Пожаловаться на озвучку", color = readerInk, fontWeight =
          FontWeight.Bold) }

  val reportReasonLabel: @Composable () -> Unit = @Composable { Text(text = "Что не так?") }

  val sendReportButtonText: @Composable RowScope.() -> Unit =
      @Composable
      {
          Text(text = "Отправить", color = Amber, fontWeight = FontWeight.Bold)
      }
}
