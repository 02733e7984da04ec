/*
 * Drives the phone app's blog through the Compose test rule against the posts and state of
 * Stub.server. The first test opens the blog from the bottom bar and scrolls until the last post
 * shows, so the next page must have loaded. It then opens the first post, checks the server
 * counted one view, and follows an outside link and a film link. The second test makes the server
 * unavailable to reach the error screen and restores it before tapping retry.
 */
package pro.lorsavel.app.blog

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import pro.lorsavel.app.appRule
import pro.lorsavel.app.Stub
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText

/** The blog from the phone's bottom navigation, against the stub's posts. */
@RunWith(AndroidJUnit4::class)
class BlogTest {
    /**
     * Touching Stub.server here starts the server and sets the lorsavel.server property; init
     * blocks and property initializers run in declaration order, so this happens before the rule
     * below builds its activity.
     */
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    /**
     * The server's own list of posts, whose titles are the texts the screen should show.
     */
    private val posts = Stub.server.blog
    /** Scrolls the top screen (drawn over the catalog, so its list comes last). */
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText(text))

    @Test fun listsPostsLoadsMoreAndAnArticleOpensItsFilm() {
        rule.onNodeWithContentDescription("Блог").performClick()
        rule.waitForText(posts[0].title)
        // Near the end of the first page the next one comes by itself.
        waitFor { runCatching { scrollTo(posts.last().title) }.isSuccess }

        // The count is read before the article opens, so the check below expects exactly one more
        // view from this open.
        val views = synchronized(Stub.server.state) { posts[0].views }
        scrollTo(posts[0].title)
        rule.onNodeWithText(posts[0].title).performClick()
        rule.waitForText("Начало")
        // A line break inside a paragraph breaks the line.
        rule.waitForText("Первые диафильмы\nпоказывали")
        // The view is counted by the app's request on another thread, so the count is polled under
        // the state's lock.
        waitFor { synchronized(Stub.server.state) { posts[0].views } == views + 1 }

        scrollTo("Энциклопедия диафильмов")
        rule.onNodeWithText("Энциклопедия диафильмов").performClick()
        // Robolectric records the intent the link tap started instead of opening a browser.
        val browser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.org/filmstrips", browser.dataString)

        scrollTo("Смотреть «Ёжик и звёздная тропинка»")
        rule.onNodeWithText("Смотреть «Ёжик и звёздная тропинка»").performClick()
        waitFor { rule.activity.filmCard?.id == "4bfb9f22c9" }
    }

    @Test fun aFailedLoadOffersRetry() {
        // The flag is set before the first blog request; the finally restores it even if the wait
        // times out, so the retry and later tests reach a working server.
        Stub.server.unavailable = true
        try {
            rule.onNodeWithContentDescription("Блог").performClick()
            rule.waitForText("Не удалось загрузить блог")
        } finally {
            Stub.server.unavailable = false
        }
        rule.onNodeWithText("Повторить").performClick()
        rule.waitForText(posts[0].title)
    }
}
