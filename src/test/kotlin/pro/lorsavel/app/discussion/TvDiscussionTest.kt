/*
 * Runs MainActivity under Robolectric's television qualifier, with the UI mode shadowed as TV. The
 * guest gets an active subscription on the stub, and the questions screen is opened directly
 * through setDiscussionFilm. D‑pad right presses, each sent as a down and up pair through
 * dispatchKeyEvent, then page through the four questions. For a subscriber, no text naming the
 * subscription may appear.
 */
package pro.lorsavel.app.discussion

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.lorsavel.app.guestUser
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.waitForText
import stubs.nowSeconds

/** The TV questions screen opened by setDiscussionFilm: the remote pages; a subscriber sees every question. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "television")
class TvDiscussionTest {
    init { Stub.server }

    /**
     * An empty rule, because ActivityScenario launches the activity here; the rule only reads the
     * composed tree.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun remotePagesTheQuestions_subscriberSeesEveryOne() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The UI mode is shadowed as well, so the app's TV check passes; isTv is asserted below.
        shadowOf(ctx.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val film = runBlocking { Api.service.films(hashes = "7563b313f3", limit = 1).films.single() }
        // The subscription runs until one hour after the stub's current time in seconds.
        guestUser(ctx).let { u -> synchronized(Stub.server.state) { u.subUntil = nowSeconds() + 3600 } }

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { a ->
            assertTrue(a.isTv)
            a.setDiscussionFilm(film)
        }
        rule.waitForText("1 / 4")
        fun right() = scenario.onActivity { a ->
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        }
        right()
        rule.waitForText("2 / 4")
        // Two presses reach page 4; the third goes past it, and the counter must still read 4 / 4.
        right(); right(); right()
        rule.waitForText("4 / 4")
        assertTrue(rule.texts().contains("Пофантазируем"))
        // With every question open to a subscriber, no note about the subscription is shown.
        assertFalse(rule.texts().any { "Диафильм+" in it })
    }
}
