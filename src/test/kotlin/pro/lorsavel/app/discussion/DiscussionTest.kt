/*
 * Opens the reader near the end of a purchased six‑frame film, taps the right part of the frame,
 * and checks the questions screen that follows. Question texts are read from the stub's film under
 * its lock. The test expects the free ones to be shown and no locked one to ever appear. Next past
 * the last free question keeps the counter where it is. Back closes the discussion and returns to
 * the last frame.
 */
package pro.lorsavel.app.discussion

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.appRule
import pro.lorsavel.app.guestUser
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.User

/** The questions after the last slide: a phone pages the free ones, the rest stays locked. */
@RunWith(AndroidJUnit4::class)
class DiscussionTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    private val film = "7563b313f3" // 6 frames; questions: 2 free, 2 more behind the subscription, 2 adult

    private fun user(): User = runBlocking {
        Api.service.me()
        guestUser(rule.activity)
    }

    @Test fun lastSlideOffersTheQuestions_phonePagesTheFreeOnes_restStaysLocked() {
        val u = user()
        // Marked as purchased on the stub before the film is fetched.
        synchronized(Stub.server.state) { u.purchased += film }
        val f = runBlocking { Api.service.films(hashes = film, limit = 1).films.single() }
        // Index 4 is zero‑based, so the reader should show "5 / 6".
        rule.runOnUiThread { rule.activity.reader = MainActivity.ReaderState(f, 4, f.framesCount) }
        rule.waitForText("5 / 6")
        // Clicks at 90% of the frame's width, halfway down.
        rule.onNodeWithContentDescription("Кадр", substring = true).performTouchInput { click(Offset(width * 0.9f, height / 2f)) }

        // Only the two free questions are paged, so the counter counts two.
        rule.waitForText("1 / 2")
        assertTrue(rule.texts().contains("Подумаем, почему"))
        val free = synchronized(Stub.server.state) { Stub.server.state.film(film).questions.filter { it.free }.map { it.q } }
        assertTrue(rule.texts().contains(free[0]))
        // The questions behind the subscription show up only as this note, never as pages.
        rule.waitForText("Ещё 2 вопроса — Диафильм+")
        rule.onNodeWithText("Следующий ›").performClick()
        rule.waitForText("2 / 2")
        rule.onNodeWithText("Следующий ›").performClick()
        // A second Next must leave the counter at 2 / 2: there is no page after the free ones.
        rule.waitForText("2 / 2")
        val locked = synchronized(Stub.server.state) { Stub.server.state.film(film).questions.filter { !it.free }.map { it.q } }
        assertFalse(rule.texts().any { it in locked })

        rule.onNodeWithText("Назад").performClick()
        // discussion turning null marks the questions screen as closed.
        waitFor { rule.activity.discussion == null }
        rule.waitForText("6 / 6")
    }
}
