/*
 * Runs the share-link and cabinet flows end to end. Each test first seeds the stub's state under
 * its lock, then launches MainActivity and watches the screen. voiceOver builds a finished
 * voice-over and a share token for it, and openLink starts the app with a view intent for that
 * token. play advances both Robolectric's main looper, which moves the shadow MediaPlayer, and the
 * Compose clock, so the frame on screen can follow the audio position. Afterwards the stub's state
 * is read back under the same lock to check what the app sent.
 */
package pro.lorsavel.app.voice

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import pro.lorsavel.app.Stub
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.SeedFilm
import stubs.VoiceOver
import stubs.VoiceShare
import stubs.cabinet

/** Listening to another user's voice-over from a shared link, saving it, a revoked link; «Мои озвучки». */
@RunWith(AndroidJUnit4::class)
class VoicePlayerTest {
    init { Stub.server }

    @get:Rule val rule = createEmptyComposeRule()
    private val state = Stub.server.state

    /** A finished voice-over of a free film by [email] (three frames of 2 s each), shared as a link. */
    private fun voiceOver(email: String): Pair<SeedFilm, String> = synchronized(state) {
        // Any free, unrestricted film with at least three frames will do, since the timings cover
        // frames 1 to 3.
        val film = state.films.values.first { it.isFree && !it.restricted && it.frames.size >= 3 }
        val author = state.newUser(email)
        // Voice-overs are keyed by author and film, so an author has at most one per film.
        state.voiceovers[author.id to film.id] = VoiceOver(author.id, film.id).apply {
            timings = listOf(Triple(1, 0.0, 2.0), Triple(2, 2.0, 4.0), Triple(3, 4.0, 6.0))
            // The playing test sets the playback length through ShadowMediaPlayer's media info
            // provider; it does not come from these bytes.
            audio = ByteArray(2000)
        }
        val token = state.newToken()
        // The token is also the key in shares, which the revoke test uses to find the share again.
        state.shares[token] = VoiceShare(token, author.id, film.id, "Маша")
        film to token
    }

    /**
     * setClass pins the view intent to MainActivity; the /v/ path after the host carries the
     * token.
     */
    private fun openLink(token: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://slides.example/v/$token"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))

    /**
     * A frame counts as shown when any node carries its «Кадр n» content description. Fetching all
     * nodes does not fail when nothing matches.
     */
    private fun frameShown(n: Int) = rule.onAllNodesWithContentDescription("Кадр $n").fetchSemanticsNodes().isNotEmpty()

    /** Lets [ms] of the player's clock and the screen's clock pass. */
    private fun play(ms: Long) {
        // Both clocks must move: the looper carries the player's progress, and the Compose clock
        // carries recomposition.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
        rule.mainClock.advanceTimeBy(ms)
    }

    @Test fun aSharedLinkPlaysWithTheFramesFollowingTheTimingsAndIsSavedToFavourites() {
        // Every MediaPlayer reports 6000 ms, which matches the three 2-second timings.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6000, 0) }
        val (_, token) = voiceOver("masha@example.org")
        openLink(token).use { sc ->
            waitFor(60_000) { frameShown(1) }
            // At 1.5 s the position is still inside frame 1's span of 0 to 2 s. Stepping 100 ms at
            // a time then shows frame 2 once 2.0 s has passed.
            play(1500)
            assertTrue(frameShown(1))
            waitFor { play(100); frameShown(2) }

            rule.onNodeWithText("В избранное ☆").performClick()
            rule.waitForText("В избранном ★")
            // The save is checked on any stub user holding the token, without fixing which account
            // the app uses.
            assertTrue(synchronized(state) { state.users.values.any { token in it.savedShares } })
            rule.onNodeWithText("В избранном ★").performClick()
            rule.waitForText("В избранное ☆")
            assertTrue(synchronized(state) { state.users.values.none { token in it.savedShares } })
            // Closes the voice screen before the scenario ends.
            sc.onActivity { it.voiceScreen = null }
        }
    }

    @Test fun aRevokedLinkSaysSo() {
        val (_, token) = voiceOver("pavel@example.org")
        // Marking the share revoked before launch makes the link end in the notice, not the
        // player.
        synchronized(state) { state.shares.getValue(token).revoked = true }
        openLink(token).use { sc ->
            waitFor(60_000) { ShadowToast.getTextOfLatestToast() == "Автор отозвал эту озвучку" }
            var open = true
            sc.onActivity { open = it.voiceScreen != null }
            assertFalse(open)
        }
    }

    @Test fun theCabinetListsMyVoiceOvers() {
        voiceOver("lena@example.org")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithContentDescription("Кабинет").performClick()
            rule.waitForText("Вход по почте")
            rule.onNode(hasSetTextAction() and hasText("Почта")).performTextInput("lena@example.org")
            rule.onNodeWithText("Получить код").performScrollTo().performClick()
            rule.waitForText("Код отправлен на")
            // The login code is read from the stub's record of sent codes, where the user would
            // read it in the mail.
            val code = synchronized(state) { state.cabinet.emailCodes.getValue("lena@example.org") }
            val fields = rule.onAllNodes(hasSetTextAction())
            // The code goes into the last text field on screen, which sits below the email field.
            fields[fields.fetchSemanticsNodes().size - 1].performTextInput(code)
            rule.waitForText("Мои озвучки")
            // The cabinet counts the one voice-over seeded for this author.
            rule.waitForText("1 шт.")
        }
    }
}
