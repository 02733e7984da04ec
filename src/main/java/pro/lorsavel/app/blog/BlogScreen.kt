/*
 * Shows the blog post list, with a layout chosen by whether the device is in TV UI mode. Page
 * data, the loading flag and the error message live in remembered state holders. These are shared
 * by the first-load effect, the retry button and the footer, so any of them can change what is
 * shown. The body shows a centered spinner or an error with a retry button while no posts exist.
 * Otherwise it shows a three-column grid on TV or a single column elsewhere, each with a header
 * first, the posts keyed by slug, and the footer last.
 */
package pro.lorsavel.app.blog

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.BlogPost
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted
import kotlin.text.Regex
import kotlin.text.RegexOption
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.ui.IconBlog
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.remoteClick
import pro.lorsavel.app.ui.surface
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import pro.lorsavel.app.ui.IconEye
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CancellationException
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.BlogArticle
import pro.lorsavel.app.ui.Ink
import pro.lorsavel.app.ui.Line
import androidx.compose.ui.graphics.Color

/** Форматы ссылок на фильмы: /d/<hash>, #/film/<code10>, голый id фильма. */
private val SLUG_HASH_RE = Regex("^[0-9a-f]{10}$")
/**
 * Captures the path segment after /d/ and stops at /, ? or #. The host prefix is optional, so
 * "/d/abc?x=1" gives group 1 = "abc". Matching ignores case.
 */
private val D_LINK_RE = Regex("""(?:slides\.example)?/d/([^/?#]+)""", RegexOption.IGNORE_CASE)
/**
 * Captures exactly ten hex characters after #/film/. Because of IGNORE_CASE, uppercase hex is also
 * accepted, while the slug pattern above is lowercase-only and must match the whole string.
 */
private val FILM_LINK_RE = Regex("""#/film/([0-9a-f]{10})""", RegexOption.IGNORE_CASE)

/** Запущено ли приложение на Android TV (режим UI_MODE_TYPE_TELEVISION). */
@Composable
private fun rememberIsTv(): Boolean {
    // The context is read outside remember because a composition local can only be read in
    // composable scope.
    val ctx = LocalContext.current
    // With no keys, the mode is computed once for as long as this call stays in composition.
    return remember {
        // If the service is missing, the cast gives null and the comparison is false, so the phone
        // layout is used.
        (ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}

/** Список постов. На ТВ — сетка карточек в 3 колонки и кнопка «Назад», иначе — лента. */
@Composable
fun BlogListScreen(onOpen: (BlogPost) -> Unit, onClose: () -> Unit) {
    // Posts are read from this holder on every recomposition, so giving page.value a new
    // BlogPageState refreshes the list.
    val page = remember { mutableStateOf(BlogPageState()) }
    val posts = page.value.posts
    val loading = remember { mutableStateOf(false) }
    val blogError = remember { mutableStateOf<String?>(null) }
    // The same requester goes to every BlogListItem, and the launch effect below requests focus
    // through it.
    val firstCardFocus = remember { FocusRequester() }

    val isTv = rememberIsTv()
    val margin = if (isTv) 40.dp else 16.dp
    val scope = rememberCoroutineScope()

    // Wrapping the footer in a lambda lets the grid and the column render it with identical
    // arguments.
    val footer = @Composable {
        blogListFooter(posts, page, blogError, loading, scope)
    }

    // Keyed on Unit, so it runs once when the screen enters composition and is cancelled if the
    // screen leaves.
    LaunchedEffect(Unit) {
        loadNext(loading, page, blogError)
        // Фокус на первую карточку: несколько попыток — сетка композится позже.
        repeat(5) {
            delay(if (it == 0) 60L else 180L)
            if (runCatching { firstCardFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxSize()) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = margin, vertical = if (isTv) 24.dp else 14.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only TV gets an on-screen back button wired to onClose.
                if (isTv) BlogButton("← Назад", onClick = onClose)
                Text("Блог", color = ink, fontSize = if (isTv) 28.sp else 22.sp, fontWeight = FontWeight.Bold)
            }
            when {
                // The spinner and error branches apply only while no posts are loaded. Once posts
                // exist, a later load or error keeps the list visible.
                loading.value && posts.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = beam)
                }
                blogError.value != null && posts.isEmpty() -> Column(verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxSize()) {
                    Text("Не удалось загрузить блог\n${blogError.value}", color = muted, fontSize = 17.sp)
                    // Runs the same loader as the first-load effect, on the scope tied to this
                    // composition.
                    BlogButton("Повторить", onClick = {
                        scope.launch(block = BlogListScreenLoadMore(loading, page, blogError))
                    })
                }
                isTv -> {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        contentPadding = PaddingValues(horizontal = margin, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // maxLineSpan stretches the header across all three columns instead of
                        // filling one cell.
                        item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsBlogScreenKt.blogIntroGridItem)
                        // Slugs must be unique among the loaded posts, because lazy layouts reject
                        // duplicate keys.
                        items(posts.size, key = BlogGridItemKey({ it.slug }, posts),
                            contentType = BlogGridContentType(BlogGridDefaultContentType, posts),
                            itemContent = { BlogGridItemContent(posts, posts, firstCardFocus, onOpen)(this, it) })
                        // The footer also spans the full row, so it sits below the last, possibly
                        // partial, row of cards.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            footer()
                        }
                    }
                }
                else -> {
                    // The same header, posts and footer sequence as the grid, laid out in one
                    // column with 18 dp spacing.
                    LazyColumn(contentPadding = PaddingValues(horizontal = margin, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp)) {
                        item(content = ComposableSingletonsBlogScreenKt.blogIntroListItem)
                        items(posts.size, key = BlogListItemKey({ it.slug }, posts),
                            contentType = BlogListContentType(BlogListDefaultContentType, posts),
                            itemContent = { BlogListItemContent(posts, posts, firstCardFocus, onOpen)(this, it) })
                        item {
                            footer()
                        }
                    }
                }
            }
        }
    }
}

/** One post of the phone list: the first card takes the initial focus. */
@Composable
internal fun BlogListItem(posts: List<BlogPost>, post: BlogPost, firstFocus: FocusRequester, onOpen: (BlogPost) -> Unit) {
    val modifier = if (post == posts.firstOrNull()) Modifier.focusRequester(firstFocus) else Modifier
    val onClick = remember(onOpen, post) { BlogListPostOpenAction(onOpen, post) }
    PostCard(post, false, modifier, onClick)
}

/*
 * Renders one blog post as a card that adapts between touch and TV layouts. A single interaction
 * source feeds both the focus state and the click handling, so on TV the border and title color
 * follow D-pad focus. The cover falls back to a placeholder icon when there is no cover path. On
 * TV the text block has a fixed height, so the metadata line sits at the same spot on every card.
 */
// Draws one blog post as a card with a focus highlight on TV, cover image, title, excerpt and metadata line.
@Composable
internal fun PostCard(post: BlogPost, isTv: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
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
                IconBlog(color = muted, modifier = Modifier.size(34.dp))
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

/*
 * Shows a blog entry's date and view count in one row, and turns a timestamp in seconds into
 * dd.MM.yyyy text. The row takes the date already formatted.
 */
// The metadata row shown under a blog entry, which lays out the date text and the
// view count with its eye icon, and a helper that formats a timestamp as a Russian
// date string.
@Composable
internal fun BlogMetadata(date: String, views: Long, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1f gives the date all leftover width, which pushes the icon and count to
        // the row's right end.
        Text(date, color = muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        IconEye(modifier = Modifier.size(16.dp), color = muted)
        // The visible text comes from blogViewsText, while screen readers get the raw count
        // through the content description.
        Text(
            blogViewsText(views), color = muted, fontSize = 12.sp,
            modifier = Modifier.semantics { contentDescription = "Просмотров: $views" }
        )
    }
}

/**
 * The timestamp is in seconds and is multiplied by 1000 for Date. For example, 86400 gives
 * "02.01.1970" in a UTC default zone. Null, zero or negative input returns an empty string.
 */
internal fun blogDate(ts: Long?): String = if (ts != null && ts > 0) SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(ts * 1000)) else ""

/*
 * Loads one blog article by slug, reports a view for it, and renders it through
 * BlogArticleScreenContent. The article, loading and error state are keyed on the slug, so a new
 * slug starts fresh. The fetch effect settles loading before it tries to move focus. The view
 * effect starts only once an article exists and then patches its view count. Links in the content
 * pass through a wrapping UriHandler that sends film links to onOpenFilm.
 */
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

/*
 * Draws a blog article's cover image and title, each sized for a wide or narrow layout chosen by
 * isWide. The cover image is built once, then either centered inside a full-width Box or emitted
 * directly.
 */
@Composable
internal fun BlogArticleCover(url: String?, isWide: Boolean) {
    // Keeping the image in one lambda shares its crop, rounded corners and background, so only the
    // size modifiers differ between layouts.
    val cover: @Composable () -> Unit = {
        NetImage(
            coverUrl(url.orEmpty()),
            contentDescription = null,
            modifier = if (isWide) {
                // Wide: 70% of the available width at a fixed 420 dp height, cropped to fill.
                Modifier
                    .fillMaxWidth(0.7f)
                    .height(420.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Line)
            } else {
                // Narrow: height follows width, so 320 dp wide gives 200 dp tall.
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.6f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Line)
            },
            contentScale = ContentScale.Crop,
        )
    }
    // On wide layouts the narrower cover is centered horizontally.
    if (isWide) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            cover()
        }
    } else {
        cover()
    }
}

/**
 * A null title shows as empty text, and line height stays 6 sp above font size in both layouts.
 */
@Composable
internal fun BlogArticleTitle(title: String?, isWide: Boolean) = Text(
        text = title.orEmpty(),
        color = Ink,
        fontSize = if (isWide) 34.sp else 24.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = if (isWide) 40.sp else 30.sp,
)

/*
 * Renders a focus-styled pill button and extracts a film hash from app links. The button feeds one
 * interaction source to both focusable and clickable, so the focus it reports drives the fill,
 * border and text colours. The link parser tries the `#/film/` pattern first and falls back to the
 * `/d/` slug pattern.
 */

/** A compact focusable pill button; it fills with [beam] and switches its text to [bg] while focused. */
@Composable
internal fun BlogButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // remember keeps the same source across recompositions, so focus state isn't lost.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (focused) beam else Color.Transparent)
            .border(if (focused) 3.dp else 1.dp, beam, RoundedCornerShape(20.dp))
            .remoteClick(onClick)
            .focusable(interactionSource = src)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
    ) { Text(text, color = if (focused) bg else ink, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Pulls the 10-hex content hash out of a `#/film/…` link or a `/d/…` / `lorsavel.pro/d/…` link.
 * For `/d/` links whose slug doesn't end in a hash, the slug itself is returned; otherwise null.
 */
fun filmHashFromLink(uri: String): String? {
    // A film fragment wins even when the same string also holds a `/d/` link.
    FILM_LINK_RE.find(uri)?.let {
        return it.groupValues[1].lowercase()
    }
    D_LINK_RE.find(uri)?.let {
        val slug = it.groupValues[1]
        // With no '-', substringAfterLast gives the whole slug, so a bare ten-hex slug also counts
        // as a hash.
        val hash = slug.substringAfterLast('-').lowercase()
        // "spring-A1B2C3D4E5" gives "a1b2c3d4e5", but "Spring" fails the check and comes back
        // unlowered.
        return if (SLUG_HASH_RE.matches(hash)) hash else slug
    }
    return null
}
