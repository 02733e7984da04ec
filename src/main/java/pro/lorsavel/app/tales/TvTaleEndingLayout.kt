/*
 * Lays out a tale's ending screen as a row: an illustration on the left and, on the right, a
 * column with the story, a summary block and an action block. Before layout it works out fixed
 * heights for the summary and actions. It subtracts them from the space available to get the
 * height left for the story. It then picks a text-column width by measuring the story's plain text
 * at candidate widths against that height.
 */
package pro.lorsavel.app.tales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.NetImage

@Composable
internal fun TvTaleEndingLayout(
    text: String,
    illustration: String,
    endingCount: Int,
    modifier: Modifier = Modifier,
    story: @Composable () -> Unit,
    summary: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val baseStyle = LocalTextStyle.current
    val textStyle = baseStyle.copy(
        fontSize = 16.5.sp,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 23.sp,
    )
    // The summary grows with rows of two endings, rows = (endingCount + 1) / 2; for 3 endings rows
    // = 2, giving 72.sp as dp plus (1 + 8).dp.
    val summaryHeight = with(density) { (((endingCount + 1) / 2) * 16 + 40).sp.toDp() } + (maxOf(0, ((endingCount + 1) / 2) - 1) + 8).dp
    val actionsHeight = 104.dp
    BoxWithConstraints(modifier = modifier) {
        val gap = with(density) { 24.dp.roundToPx() }
        // The widest the text may be: the full width minus the 24dp row spacing and another 24dp,
        // floored at 1 so measuring never sees zero width and the coerceIn range below stays
        // non-empty.
        val maxTextWidth = (constraints.maxWidth - gap - with(density) { 24.dp.roundToPx() }).coerceAtLeast(1)
        // The text column starts at half of the width left after the gap
        val minTextWidth = ((constraints.maxWidth - gap) / 2).coerceIn(1, maxTextWidth)
        // The story's share of height; the 16dp is the two 8dp spacings between the column's three
        // children, so these terms must match the heights and spacing used below.
        val availableHeight = with(density) { (maxHeight - summaryHeight - actionsHeight - 16.dp).roundToPx() }.coerceAtLeast(0)
        val plain = TaleRules.plainText(text)
        // Returns the laid-out height in pixels of the plain story text wrapped at a given pixel
        // width; it is rebuilt only when the measurer, text or style changes.
        val measureText = remember(measurer, plain, textStyle) {
            { width: Int ->
                measurer.measure(
                    text = plain,
                    style = textStyle,
                    constraints = Constraints(maxWidth = width),
                ).size.height
            }
        }
        // The chosen width comes back in pixels and is converted to dp for Modifier.width.
        val textWidth = with(density) { fitTaleTextWidth(minTextWidth, maxTextWidth, availableHeight, measureText).toDp() }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            // Weight 1f gives the image whatever the text column and spacing leave; the box keeps
            // that space even when there is no illustration.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                if (illustration.isNotBlank()) {
                    // A relative illustration path is resolved against the base URI, while an
                    // absolute one replaces it.
                    NetImage(
                        model = taleMediaUrl(illustration),
                        contentDescription = "Иллюстрация сказки",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Column(
                modifier = Modifier.width(textWidth).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The story takes the height left after the fixed summary and action blocks, which
                // matches availableHeight.
                Box(Modifier.weight(1f).fillMaxWidth()) { story() }
                Column(
                    modifier = Modifier.height(summaryHeight).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) { summary() }
                Column(
                    modifier = Modifier.height(actionsHeight).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) { actions() }
            }
        }
    }
}
