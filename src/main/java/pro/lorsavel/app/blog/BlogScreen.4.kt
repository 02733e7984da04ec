/*
 * Loads one blog article by slug, reports a view for it, and renders it through
 * BlogArticleScreenContent. The article, loading and error state are keyed on the slug, so a new
 * slug starts fresh. The fetch effect settles loading before it tries to move focus. The view
 * effect starts only once an article exists and then patches its view count. Links in the content
 * pass through a wrapping UriHandler that sends film links to onOpenFilm.
 */
package pro.lorsavel.app.blog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.BlogArticle

// Main composable of the blog article screen: loads the article and the view count, moves
// focus to the first control, and routes film links to the film opener.
@Composable
fun BlogArticleScreen(
    slug: String,
    onClose: () -> Unit,
    onOpenFilm: (hash: String) -> Unit = {},
) {
    var article by remember(slug) { mutableStateOf<BlogArticle?>(null) }
    var loading by remember(slug) { mutableStateOf(true) }
    var error by remember(slug) { mutableStateOf<String?>(null) }
    val first = remember { FocusRequester() }
    val isTv = rememberIsTv()
    val pad = if (isTv) 80.dp else 16.dp

    LaunchedEffect(slug) {
        runCatching { Api.service.blogArticle(slug) }
            .onSuccess { article = it }
            .onFailure {
                // Cancellation is rethrown so that a slug change or leaving the screen stops the
                // effect rather than showing an error.
                if (it is CancellationException) throw it
                error = Api.errorText(it)
            }
        // This runs after either outcome, so loading ends even when the request failed.
        loading = false
        // Retry focus a few times until the first control can take it.
        repeat(5) {
            // Attempts come at about 60, 240, 420, 600 and 780 ms. A requestFocus that throws
            // counts as a miss, and the next attempt follows.
            delay(if (it == 0) 60L else 180L)
            if (runCatching { first.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    // Count the view once the article has rendered.
    if (article != null) {
        LaunchedEffect(slug) {
            try {
                // This suspends until the next frame, so the view is reported only after the
                // article has been drawn.
                withFrameNanos { }
                val r = Api.service.blogView(slug)
                article = article?.copy(views = r.views)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { /* non-critical */ }
        }
    }

    // The HTML is parsed again only when it changes. While there is no article, an empty string is
    // parsed.
    val blocks = remember(article?.html) { parseBlogHtml(article?.html.orEmpty()) }
    // Film links open the film card; everything else goes to the default handler.
    val base = LocalUriHandler.current
    val uriHandler = remember(onOpenFilm, base) {
        object : UriHandler {
            override fun openUri(uri: String) {
                val hash = filmHashFromLink(uri)
                if (hash != null) onOpenFilm(hash) else base.openUri(uri)
            }
        }
    }
    CompositionLocalProvider(LocalUriHandler provides uriHandler) {
        BlogArticleScreenContent(
            loading = loading,
            error = error,
            article = article,
            blocks = blocks,
            pad = pad,
            first = first,
            isTv = isTv,
            onClose = onClose,
        )
    }
}
