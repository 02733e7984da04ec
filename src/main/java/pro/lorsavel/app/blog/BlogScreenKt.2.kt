/*
 * Renders an opened blog article from state the caller owns: a loading flag, an error message, the
 * loaded article and its already-split blocks. Loading wins over error, and error wins over
 * content. The `expanded` flag only changes top padding, item spacing and how child items draw
 * themselves. `backFocus` is attached to the back button, so the caller can move focus to it.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.BlogArticle
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.muted

// Body of the article screen: a loading indicator, the error text, or the list with the back
// button, cover, title, metadata and the article blocks.
@Composable
private fun BlogArticleContent(
    expanded: Boolean,
    horizontalPadding: Dp,
    onBack: () -> Unit,
    articleState: MutableState<BlogArticle?>,
    blocks: List<ArticleBlock>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    backFocus: FocusRequester
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
    ) {
        // Loading is checked first, so a spinner shows even if an error message is still set from
        // an earlier attempt.
        if (loadingState.value) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = beam
            )
        } else if (errorState.value != null) {
            // The error detail goes on its own line under a fixed heading.
            Text(
                text = "Не удалось открыть статью\n${errorState.value}",
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(40.dp),
                color = muted,
                fontSize = 18.sp
            )
        } else {
            // In expanded mode the list starts 32.dp from the top with 14.dp between items;
            // otherwise it is 14.dp and 10.dp.
            LazyColumn(
                contentPadding = PaddingValues(
                    start = horizontalPadding,
                    top = if (expanded) 32.dp else 14.dp,
                    end = horizontalPadding,
                    bottom = 40.dp
                ),
                verticalArrangement = Arrangement.spacedBy(if (!expanded) 10.dp else 14.dp)
            ) {
                item {
                    Row(
                        modifier = Modifier.padding(bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // `backFocus` is attached only in this content branch. While loading or
                        // showing an error, the requester is not attached to any node.
                        BlogButton("← Назад", Modifier.focusRequester(backFocus), onBack)
                    }
                }

                // A blank cover is treated as no cover.
                val cover = articleState.value?.cover?.takeIf { !it.isBlank() }
                if (cover != null) {
                    item {
                        // This item is emitted only when there is a non-blank cover, so the list
                        // has no empty slot for it.
                        coverItem(expanded, cover)
                    }
                }

                item {
                    // The state object itself is passed in, not its value, so the title item reads
                    // the article on its own.
                    titleItem(expanded, articleState)
                }

                item {
                    // When no article is loaded, views fall back to 0, and the date is built from
                    // a null `publishedAt`.
                    BlogMetadata(
                        blogDate(articleState.value?.publishedAt),
                        articleState.value?.views ?: 0L
                    )
                }

                // Blocks come from the parameter, not from `articleState`, so they render even
                // when the article value is null.
                items(blocks) { block ->
                    ArticleBlockItem(block, expanded)
                }
            }
        }
    }
}
