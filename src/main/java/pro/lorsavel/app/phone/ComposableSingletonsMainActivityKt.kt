/*
 * Holds composable lambdas that capture no state, which the MainActivity screens pass as slot
 * content: a logo row, bold button labels, a notice, empty and loading blocks, and icon builders
 * that take a tint. Each one is a stored val on an object, so the same lambda instance is reused
 * on every recomposition instead of being created anew at each call site. The receiver type of
 * each lambda must match the slot it fills. The icon lambdas fix only the size and leave the
 * colour to the caller.
 */
package pro.lorsavel.app.phone

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.ui.IconBlog
import pro.lorsavel.app.ui.IconCabinet
import pro.lorsavel.app.ui.IconCatalog
import pro.lorsavel.app.ui.IconFavorite
import pro.lorsavel.app.ui.IconKombo
import pro.lorsavel.app.ui.IconPalette
import pro.lorsavel.app.ui.IconPlay
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted

// Composable lambdas without captured state, shared by the MainActivity screens.
object ComposableSingletonsMainActivityKt {
    /**
     * The AnimatedVisibilityScope receiver means this can only be passed where that scope is
     * supplied, such as AnimatedVisibility content.
     */
    val logoRow: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The trailing slash is trimmed from the base string before a path that starts with a
            // slash is appended, so exactly one slash joins them whether or not the base ends with
            // one.
            NetImage(
                model = Api.host("https://filmstrips.example/").trimEnd('/') + "/static/logo.png",
                null,
                modifier = Modifier.size(30.dp),
            )
            Text("Filmstrips.example", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }

    val retryButtonAccentText: @Composable RowScope.() -> Unit = {
        Text("Повторить", color = beam, fontWeight = FontWeight.Bold)
    }

    val detailsButtonText: @Composable RowScope.() -> Unit = {
        Text("Подробнее", color = beam, fontWeight = FontWeight.Bold)
    }

    /**
     * Uses ink, while the retry and details labels use beam.
     */
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = ink, fontWeight = FontWeight.Bold)
    }

    val subscriptionNoticeText: @Composable () -> Unit = {
        Text(
            "Диафильмы из этого раздела доступны только по подписке «Диафильм+»",
            color = ink,
        )
    }

    /**
     * No colour is set here, so the label takes the content colour from its surroundings, unlike
     * retryButtonAccentText.
     */
    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("Повторить", fontWeight = FontWeight.Bold)
    }

    val emptyResultsText: @Composable () -> Unit = {
        Text(
            "Ничего не нашлось. Попробуйте другой запрос или снимите фильтры.",
            color = muted,
            fontSize = 17.sp,
            modifier = Modifier.padding(vertical = 12.dp),
        )
    }

    /**
     * The full width and 20 dp of padding keep the spinner centred with space around it inside a
     * column or list.
     */
    val loadingIndicator: @Composable () -> Unit = {
        Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = beam)
        }
    }

    /**
     * These three icons are drawn at 16 dp.
     */
    val paletteIcon: @Composable (Color) -> Unit = { tint -> IconPalette(tint, Modifier.size(16.dp)) }
    val playIcon: @Composable (Color) -> Unit = { tint -> IconPlay(tint, Modifier.size(16.dp)) }
    val komboIcon: @Composable (Color) -> Unit = { tint -> IconKombo(tint, Modifier.size(16.dp)) }
    /**
     * The next four icons share a larger 21 dp size.
     */
    val catalogIcon: @Composable (Color) -> Unit = { tint -> IconCatalog(tint, Modifier.size(21.dp)) }
    val favoriteIcon: @Composable (Color) -> Unit = { tint -> IconFavorite(tint, Modifier.size(21.dp)) }
    val blogIcon: @Composable (Color) -> Unit = { tint -> IconBlog(tint, Modifier.size(21.dp)) }
    val cabinetIcon: @Composable (Color) -> Unit = { tint -> IconCabinet(tint, Modifier.size(21.dp)) }
}
