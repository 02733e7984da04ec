/*
 * Renders one content block of a blog post with Compose, branching on the block's kind to draw a
 * heading, paragraph, bullet, quote, picture or divider. One TV flag drives every size choice and
 * decides whether the block joins focus navigation. Focus events flow from an interaction source
 * into the background highlight. A picture's shape comes from a ratio that the image component
 * reports back into local state.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.muted

// Draws a single blog block, choosing its layout and text styling by block kind and TV mode.
@Composable
private fun BlogBlockView(block: BlogBlock, isTv: Boolean) {
    // Body size and line height are shared by paragraph, bullet and quote so those three match,
    // while headings pick their own sizes.
    val fSize = if (isTv) 20.sp else 17.sp
    val lHeight = if (isTv) 28.sp else 25.sp

    // Remembered so the same source survives recomposition, since focusable writes focus events
    // into it and the next line reads them back.
    val source = remember { MutableInteractionSource() }
    // Stays false on phones, because focusable is attached only on TV.
    val focused by source.collectIsFocusedAsState()
    // On TV the block is focusable and highlighted while focused
    val extraMod = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(if (focused && isTv) ink.copy(alpha = 0.07f) else Color.Transparent)
        .let { if (isTv) it.focusable(interactionSource = source) else it }

    // Padding sits inside the clipped, highlighted area, so on TV the highlight reaches 8dp past
    // the content on each side.
    Box(
        modifier = extraMod
            .padding(horizontal = if (isTv) 8.dp else 0.dp, vertical = 4.dp)
    ) {
        when (block) {
            is BlogBlock.Heading -> Text(
                block.text,
                fontSize = if (isTv) {
                    // Level 2 gives 28sp and level 3 gives 24sp, and every other level, whether 1
                    // or 4, falls through to 21sp.
                    if (block.level == 2) 28.sp else if (block.level == 3) 24.sp else 21.sp
                } else {
                    // The phone sizes follow the same ladder of 20, 18 and 17sp, so other levels
                    // match paragraph size and differ only by bold weight.
                    if (block.level == 2) 20.sp else if (block.level == 3) 18.sp else 17.sp
                },
                fontWeight = FontWeight.Bold,
                color = ink,
                modifier = Modifier.padding(top = 8.dp)
            )
            is BlogBlock.Paragraph -> Text(
                block.text,
                color = ink,
                fontSize = fSize,
                lineHeight = lHeight
            )
            is BlogBlock.Bullet -> Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The marker is top-aligned, so it sits beside the first line when the item text
                // wraps.
                Text(
                    block.marker,
                    color = beam,
                    fontSize = fSize,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    block.text,
                    color = ink,
                    fontSize = fSize,
                    lineHeight = lHeight,
                    modifier = Modifier
                )
            }
            is BlogBlock.Quote -> Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The quote bar has a fixed height and does not grow with a long quote.
                Box(
                    Modifier
                        .width(3.dp)
                        .height(if (isTv) 56.dp else 44.dp)
                        .background(beam)
                )
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        block.text,
                        color = ink,
                        fontSize = fSize,
                        fontStyle = FontStyle.Italic,
                        lineHeight = lHeight
                    )
                    // A cite that is empty or only whitespace drops the attribution line, and any
                    // other cite is prefixed with an em dash.
                    if (block.cite.isNotBlank()) Text(
                        "— ${block.cite}",
                        color = muted,
                        fontSize = if (isTv) 17.sp else 14.sp
                    )
                }
            }
            is BlogBlock.Picture -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keyed on the url and starting at 1f, so a new picture shows square rather than
                // keeping the previous picture's shape until its own ratio arrives.
                var ratio by remember(block.url) { mutableStateOf(1f) }
                val fixedUrl = coverUrl(block.url)
                // aspectRatio is width over height, so a reported 1.5 at 300dp width gives 200dp
                // height, and each reported ratio recomposes the box with the new shape.
                NetImage(
                    fixedUrl,
                    contentScale = ContentScale.Fit,
                    onRatio = { ratio = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(ratio)
                        .heightIn(max = if (isTv) 520.dp else 460.dp)
                        .clip(RoundedCornerShape(10.dp))
                )
                // The caption uses the same blank rule as the quote cite.
                if (block.caption.isNotBlank()) Text(
                    block.caption,
                    color = muted,
                    fontSize = if (isTv) 16.sp else 13.sp,
                    fontStyle = FontStyle.Italic
                )
            }
            // Divider is matched by equality as a single instance rather than by type, and draws a
            // 1dp full-width rule.
            BlogBlock.Divider -> Box(Modifier.fillMaxWidth().height(1.dp).background(line))
        }
    }
}
