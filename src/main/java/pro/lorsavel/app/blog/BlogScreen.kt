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
        val ui = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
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
        BlogListFooter(posts, page, blogError, loading, scope)
    }

    // Keyed on Unit, so it runs once when the screen enters composition and is cancelled if the
    // screen leaves.
    LaunchedEffect(Unit) {
        loadNextBlogPage(loading, page, blogError)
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
                        scope.launch { loadNextBlogPage(loading, page, blogError) }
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
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            BlogListHeader()
                        }
                        // Slugs must be unique among the loaded posts, because lazy layouts reject
                        // duplicate keys.
                        items(posts, key = { it.slug }) { post ->
                            BlogListItem(posts, post, firstCardFocus, onOpen)
                        }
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
                        item {
                            BlogListHeader()
                        }
                        items(posts, key = { it.slug }) { post ->
                            BlogListItem(posts, post, firstCardFocus, onOpen)
                        }
                        item {
                            footer()
                        }
                    }
                }
            }
        }
    }
}
