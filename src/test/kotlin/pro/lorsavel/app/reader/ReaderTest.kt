/*
 * Runs the reader inside MainActivity by setting `activity.reader` to a `ReaderState` on the UI
 * thread, as the film card does. It pages by swipe, side taps and slider, and checks that a film
 * without questions offers no discussion. It also checks that back clears both the reader and
 * `Offline.viewing`. A second test reads a downloaded copy while the stub is unavailable, then
 * shows the refusal text for a paid film.
 */
package pro.lorsavel.app.reader

import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.geometry.Offset
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.appRule
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText

/** The reader as the film card opens it ("watch" from a frame) on a free film without questions. */
@RunWith(AndroidJUnit4::class)
class ReaderTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    @Test fun readsFromTheChosenFrame_tapSwipeAndSliderPage_noQuestionsNoOffer() {
        // Takes the film from the stub API so the reader gets the same fields the app would;
        // `single` fails unless exactly one film comes back.
        val film = runBlocking { Api.service.films(hashes = "4bfb9f22c9", limit = 1).films.single() }
        val activity = rule.activity
        // Index 3 is zero-based, so the counter shows "4 / 10".
        rule.runOnUiThread { activity.reader = MainActivity.ReaderState(film, 3, film.framesCount) }
        rule.waitForText("4 / 10")
        waitFor { Offline.viewing == film.id }
        rule.waitForText("Ёжик") // the frame's caption, from the server's frames
        fun frame() = rule.onNodeWithContentDescription("Кадр", substring = true)

        frame().performTouchInput { swipeLeft() }
        rule.waitForText("5 / 10")
        // A tap at 90% of the width goes forward and one at 10% goes back; a swipe left goes
        // forward and a swipe right goes back.
        frame().performTouchInput { click(Offset(width * 0.9f, height / 2f)) }
        rule.waitForText("6 / 10")
        frame().performTouchInput { click(Offset(width * 0.1f, height / 2f)) }
        rule.waitForText("5 / 10")
        frame().performTouchInput { swipeRight() }
        rule.waitForText("4 / 10")

        val slider = rule.onNodeWithContentDescription("Перейти к кадру")
        // The slider's left edge gives frame 1, and `width - 1` stays inside the bar to reach the
        // last frame, 10.
        slider.performTouchInput { click(Offset(0f, height / 2f)) }
        rule.waitForText("1 / 10")
        slider.performTouchInput { click(Offset(width - 1f, height / 2f)) }
        rule.waitForText("10 / 10")
        // The last slide asks the server; without questions nothing is offered.
        waitFor { activity.reader?.discussionOffered == false }
        assertNull(activity.discussion)
        frame().performTouchInput { click(Offset(width * 0.9f, height / 2f)) }
        // Tapping forward on the last frame neither offers a discussion nor moves past index 9.
        waitFor { activity.reader?.discussionOffered == false }
        assertNull(activity.discussion)
        assertEquals(9, activity.reader?.index)

        rule.runOnUiThread { activity.onBack() }
        // Idling inside the poll lets the back handling finish before both fields are checked.
        waitFor { rule.waitForIdle(); activity.reader == null && Offline.viewing == null }
    }

    @Test fun readsTheDownloadedCopyWithoutTheServer_andShowsTheServersRefusal() {
        // `sortedBy` puts "0989f30cd3" first, because false sorts before true, so the
        // destructuring gets the free film and then the paid one.
        val (free, paid) = runBlocking { Api.service.films(hashes = "0989f30cd3,fa64b33bff", limit = 2).films.sortedBy { it.id != "0989f30cd3" } }
        Offline.start(free, full = false, purchased = false)
        waitFor(30_000) { Offline.has(free.id) }
        // With the stub unavailable, the frames can only come from the download; the `finally`
        // turns the server back on even if the test fails.
        Stub.server.unavailable = true
        try {
            rule.runOnUiThread { rule.activity.reader = MainActivity.ReaderState(free, 0, free.framesCount) }
            rule.waitForText("1 / 7")
            // Every frame image is a `file:` URL, so nothing was fetched from the network.
            assertTrue(rule.activity.reader!!.frames.all { it.image.startsWith("file:") })
        } finally {
            Stub.server.unavailable = false
        }
        // A paid film not bought: the server refuses its frames (403), the reader says why.
        rule.runOnUiThread { rule.activity.reader = MainActivity.ReaderState(paid, 0, paid.framesCount) }
        rule.waitForText("Диафильм доступен после покупки")
    }
}
