/*
 * Holds fixed composable lambdas for the reader: one bold text label for a RowScope slot and a set
 * of icon lambdas that take a tint color. Each icon lambda passes the caller's tint straight
 * through and fixes only the size. Back, home and settings icons are drawn at 22 dp, while the
 * play, theme, sun, volume, text size and text lines icons are drawn at 18 dp. Because every
 * lambda is a val on an object, each instance is created once and the same reference is handed out
 * on every read.
 */
package pro.lorsavel.app.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.lorsavel.app.ui.IconBack
import pro.lorsavel.app.ui.IconHome
import pro.lorsavel.app.ui.IconPlay
import pro.lorsavel.app.ui.IconSettings
import pro.lorsavel.app.ui.IconSun
import pro.lorsavel.app.ui.IconTextLines
import pro.lorsavel.app.ui.IconTextSize
import pro.lorsavel.app.ui.IconTheme
import pro.lorsavel.app.ui.IconVolume

/**
 * ComposableSingletons class to hold Compose lambdas.
 */
object ComposableSingletons {
  /**
   * The RowScope receiver lets this be passed where a Row-scoped slot is expected; color and size
   * come from the surrounding text style.
   */
  internal val backLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Назад",
      fontWeight = FontWeight.Bold,
    )
  }

  internal val backIcon: @Composable (tint: Color) -> Unit = @Composable { tint ->
    IconBack(tint, Modifier.size(22.dp))
  }

  internal val homeIcon: @Composable (tint: Color) -> Unit = @Composable { tint ->
    IconHome(tint, Modifier.size(22.dp))
  }

  internal val settingsIcon: @Composable (tint: Color) -> Unit = @Composable { tint ->
    IconSettings(tint, Modifier.size(22.dp))
  }

  /**
   * The 18 dp icons start here, smaller than the 22 dp group above.
   */
  internal val playIcon: @Composable (tint: Color) -> Unit = @Composable { tint ->
    IconPlay(tint, Modifier.size(18.dp))
  }

  internal val themeIcon: @Composable (tint: Color) -> Unit = @Composable { tint ->
    IconTheme(tint, Modifier.size(18.dp))
  }

  internal val sunIcon: @Composable (tint: Color) -> Unit = @Composable { tint ->
    IconSun(tint, Modifier.size(18.dp))
  }

  internal val volumeIcon: @Composable (tint: Color) -> Unit = @Composable { tint ->
    IconVolume(tint, Modifier.size(18.dp))
  }

  internal val textSizeIcon: @Composable (tint: Color) -> Unit = @Composable { tint ->
    IconTextSize(tint, Modifier.size(18.dp))
  }

  internal val textLinesIcon: @Composable (tint: Color) -> Unit = @Composable { tint ->
    IconTextLines(tint, Modifier.size(18.dp))
  }
}
