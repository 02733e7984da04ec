/*
 * Pages through the blog list: loadNext fetches the page at the current offset and appends it to
 * the shared page state, and blogListFooter starts it automatically or from a button. The loading,
 * pageState and error holders are shared by both, and loading blocks a second request while one is
 * running.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.BlogPost
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.muted
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import pro.lorsavel.app.data.BlogArticle
import pro.lorsavel.app.ui.bg
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line

/**
 * Sets loading before the suspend call and clears it in finally, so a failed or cancelled request
 * never leaves the guard stuck.
 */
internal suspend fun loadNext(loading: MutableState<Boolean>, pageState: MutableState<BlogPageState>, error: MutableState<String?>) {
    if (loading.value || !pageState.value.more) return
    loading.value = true
    error.value = null
    try {
        pageState.value = pageState.value.append(Api.service.blogList(pageState.value.offset))
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation, such as the effect leaving composition, is not
        // shown as a load error.
        throw e
    } catch (e: Exception) {
        // A non-null error also stops the automatic load in the footer until the user retries.
        error.value = Api.errorText(e)
    } finally {
        loading.value = false
    }
}

@Composable
internal fun blogListFooter(list: List<BlogPost>, pageState: MutableState<BlogPageState>, error: MutableState<String?>, loading: MutableState<Boolean>, scope: CoroutineScope) {
    if (pageState.value.more) {
        // Loads the next page as soon as the footer is shown, unless the last attempt failed
        if (error.value == null && list.isNotEmpty()) {
            // Keyed on offset, so each append that moves the offset restarts the effect and asks
            // for the next page.
            LaunchedEffect(pageState.value.offset, block = BlogListFooterLoadMore(loading, pageState, error))
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (loading.value) {
                CircularProgressIndicator(color = beam)
            }
            error.value?.let { message ->
                Text("Не удалось загрузить статьи: " + message, color = muted)
            }
            val label = if (error.value == null) "Загрузить ещё" else "Повторить"
            // Calls the same loadNext, whose guard ignores taps while a request is running.
            BlogButton(label) {
                scope.launch(block = BlogListFooterRetryLoadMore(loading, pageState, error))
            }
        }
    }
}

private fun blogListRetry(scope: CoroutineScope, loading: MutableState<Boolean>, pageState: MutableState<BlogPageState>, error: MutableState<String?>) {
    scope.launch { loadNext(loading, pageState, error) }
}

@Composable
internal fun BlogIntro() {
    Text(
        "Статьи, интервью и подборки о диафильмах и их истории — блог slideshow-hub.example.",
        color = muted,
        fontSize = 14.sp,
        lineHeight = 20.sp
    )
}

/*
 * Renders an opened blog article from state the caller owns: a loading flag, an error message, the
 * loaded article and its already-split blocks. Loading wins over error, and error wins over
 * content. The `isTv` flag only changes top padding, item spacing and how child items draw
 * themselves. `first` is attached to the back button, so the caller can move focus to it.
 */
// Body of the article screen: a loading indicator, the error text, or the list with the back
// button, cover, title, metadata and the article blocks.
@Composable
internal fun BlogArticleScreenContent(
    loading: Boolean,
    error: String?,
    article: BlogArticle?,
    blocks: List<BlogBlock>,
    pad: Dp,
    first: FocusRequester,
    isTv: Boolean,
    onClose: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
    ) {
        // Loading is checked first, so a spinner shows even if an error message is still set from
        // an earlier attempt.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = beam
            )
        } else if (error != null) {
            // The error detail goes on its own line under a fixed heading.
            Text(
                text = "Не удалось открыть статью\n$error",
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(40.dp),
                color = muted,
                fontSize = 18.sp
            )
        } else {
            // On TV the list starts 32.dp from the top with 14.dp between items;
            // otherwise it is 14.dp and 10.dp.
            LazyColumn(
                contentPadding = PaddingValues(
                    start = pad,
                    top = if (isTv) 32.dp else 14.dp,
                    end = pad,
                    bottom = 40.dp
                ),
                verticalArrangement = Arrangement.spacedBy(if (!isTv) 10.dp else 14.dp)
            ) {
                item {
                    Row(
                        modifier = Modifier.padding(bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // `first` is attached only in this content branch. While loading or
                        // showing an error, the requester is not attached to any node.
                        BlogButton("← Назад", Modifier.focusRequester(first), onClose)
                    }
                }

                // A blank cover is treated as no cover.
                val cover = article?.cover?.takeIf { !it.isBlank() }
                if (cover != null) {
                    item {
                        // This item is emitted only when there is a non-blank cover, so the list
                        // has no empty slot for it.
                        BlogArticleCover(cover, isTv)
                    }
                }

                item {
                    BlogArticleTitle(article?.title, isTv)
                }

                item {
                    // When no article is loaded, views fall back to 0, and the date is built from
                    // a null `publishedAt`.
                    BlogMetadata(
                        blogDate(article?.publishedAt),
                        article?.views ?: 0L
                    )
                }

                // Blocks come from the parameter, not from `article`, so they render even
                // when the article value is null.
                items(blocks.size, contentType = BlogArticleContentType(BlogArticleDefaultContentType, blocks),
                    itemContent = { BlogArticleItemContent(blocks, isTv)(this, it) })
            }
        }
    }
}

/*
 * Renders one content block of a blog post with Compose, branching on the block's kind to draw a
 * heading, paragraph, bullet, quote, picture or divider. One TV flag drives every size choice and
 * decides whether the block joins focus navigation. Focus events flow from an interaction source
 * into the background highlight. A picture's shape comes from a ratio that the image component
 * reports back into local state.
 */
// Draws a single blog block, choosing its layout and text styling by block kind and TV mode.
@Composable
internal fun BlogBlockView(block: BlogBlock, isTv: Boolean) {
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
                    contentDescription = block.caption,
                    contentScale = ContentScale.Fit,
                    onAspectRatio = { ratio = it },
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
