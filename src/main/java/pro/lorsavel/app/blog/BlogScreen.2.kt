/*
 * Renders one blog post as a card that adapts between touch and TV layouts. A single interaction
 * source feeds both the focus state and the click handling, so on TV the border and title color
 * follow D-pad focus. The cover falls back to a placeholder icon when there is no cover path. On
 * TV the text block has a fixed height, so the metadata line sits at the same spot on every card.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.BlogPost
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.IconBlog
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.remoteClick
import pro.lorsavel.app.ui.surface

// Draws one blog post as a card with a focus highlight on TV, cover image, title, excerpt and metadata line.
@Composable
private fun PostCard(post: BlogPost, isTv: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition; focusable and clickable share it, so
    // focus from either one reaches collectIsFocusedAsState.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Gated by isTv so touch devices never show the highlight, even if the node gains focus.
    val tvFocused = isTv && focused
    // Clip comes before background so the surface fill is rounded. Focusable is added only on TV.
    // Clickable passes a null indication, so no ripple is drawn and the border change is the only
    // focus feedback.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(surface)
            .border(if (tvFocused) 3.dp else 1.dp, if (tvFocused) beam else line, RoundedCornerShape(14.dp))
            .remoteClick(onClick)
            .let { if (isTv) it.focusable(interactionSource = source) else it }
            .clickable(interactionSource = source, indication = null, onClick = onClick),
    ) {
        // At a 1.6 ratio a 320dp-wide card gets a 200dp-tall cover; the line-colored background
        // fills that area until an image is drawn over it.
        val coverModifier = Modifier.fillMaxWidth().aspectRatio(1.6f).background(line)
        // A cover made only of whitespace counts as blank and gets the placeholder.
        if (post.cover.isNotBlank()) {
            NetImage(coverUrl(post.cover), contentDescription = null, modifier = coverModifier, contentScale = ContentScale.Crop)
        } else {
            Box(coverModifier, contentAlignment = Alignment.Center) {
                IconBlog(tint = muted, modifier = Modifier.size(34.dp))
            }
        }
        // The fixed 132dp height keeps every TV card the same size regardless of title and excerpt
        // length.
        val contentModifier = if (isTv) {
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp).height(132.dp)
        } else {
            Modifier.padding(horizontal = 16.dp, vertical = 14.dp)
        }
        Column(modifier = contentModifier) {
            Text(
                post.title,
                color = if (tvFocused) beam else ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank excerpt is skipped entirely, leaving no gap between title and metadata.
            if (post.excerpt.isNotBlank()) {
                Text(
                    post.excerpt,
                    color = muted,
                    fontSize = if (isTv) 13.sp else 14.sp,
                    lineHeight = if (isTv) 18.sp else 20.sp,
                    maxLines = if (isTv) 2 else 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // The weighted spacer takes whatever the fixed 132dp leaves over, pushing metadata to
            // the bottom; phones have no fixed height, so there is nothing to fill.
            if (isTv) Spacer(Modifier.weight(1f))
            BlogMetadata(blogDate(post.publishedAt), post.views, Modifier.padding(top = if (isTv) 4.dp else 8.dp))
        }
    }
}
