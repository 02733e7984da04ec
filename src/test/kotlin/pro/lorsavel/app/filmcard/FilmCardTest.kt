/*
 * Opens film cards in MainActivity on a phone‑sized screen and checks what they change on the
 * stub: favourites, ratings, typo reports, an unpaid purchase and opening the reader from a frame.
 * open mirrors a catalogue tile by calling openFilm and waiting for the stub's description. Every
 * wait uses T. Stub state is read under its lock, and user() looks up the app's guest afresh on
 * each call.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import pro.lorsavel.app.appRule
import pro.lorsavel.app.guestUser
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.User

/** Waits on the shared machine are long. */
private const val T = 60_000L

/** The film card as a new user meets it: from the catalog's tile to the server and back. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class FilmCardTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    private val state = Stub.server.state

    private fun user(): User = guestUser(rule.activity)

    /** Opens the card the way a catalog tile does and waits for the server's description. */
    private fun open(id: String): String {
        // Read first, so the wait knows which text means the card has loaded.
        val descr = synchronized(state) { state.films.getValue(id).descr }
        rule.runOnUiThread { rule.activity.openFilm(Film(id)) }
        rule.waitForText(descr, T)
        return descr
    }

    @Test fun aTileOpensItsCardAndTheStarTogglesTheFavourite() {
        val film = synchronized(state) { state.films.values.first() }
        rule.waitForText(film.title, T)
        // The first match is taken, since a title can appear more than once.
        rule.onAllNodesWithText(film.title).onFirst().performClick()
        rule.waitForText(film.descr, T)
        assertEquals(film.id, rule.activity.filmCard?.id)

        rule.onNodeWithContentDescription("В избранное").performClick()
        // user() is evaluated again on each poll.
        waitFor(T) { synchronized(state) { film.id in user().favorites } }
        rule.onNodeWithContentDescription("Убрать из избранного").performClick()
        waitFor(T) { synchronized(state) { film.id !in user().favorites } }
    }

    @Test fun aRatingIsStoredAndTheCardShowsTheNewAverage() {
        val id = "0989f30cd3"
        // Another user's rating of 2 means the film already has one rating.
        synchronized(state) { state.newUser().ratings[id] = 2 }
        open(id)
        rule.onNodeWithContentDescription("Оценить на 5").performScrollTo().performClick()
        // Two ratings: the other user's and ours.
        rule.waitForText("оценок: 2", T)
        assertEquals(5, synchronized(state) { user().ratings[id] })
        // (2 + 5) / 2 = 3.5; String.format uses the default locale, so the expected text has that
        // locale's decimal separator.
        assertTrue(rule.onAllNodesWithText(String.format("%.1f", 3.5)).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun aTypoReportReachesTheServerAndAnEmptyOneIsRefused() {
        val id = "c07889219f"
        open(id)
        rule.onNodeWithText("Сообщить об опечатке").performScrollTo().performClick()
        // An empty report must be refused with a toast, and no report may reach the stub.
        rule.onNodeWithText("Отправить").performClick()
        waitFor(T) { ShadowToast.getTextOfLatestToast() == "Напишите, что не так" }
        assertTrue(synchronized(state) { state.reports.none { it.filmId == id } })

        // The last text field on screen is taken as the report's input.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("кадр 3: «ёжек»")
        rule.onNodeWithText("Отправить").performClick()
        waitFor(T) { synchronized(state) { state.reports.any { it.filmId == id && it.message == "кадр 3: «ёжек»" } } }
        waitFor(T) { ShadowToast.getTextOfLatestToast() == "Спасибо! Сообщение отправлено" }
    }

    @Test fun buyingAPaidFilmOpensThePayLinkAndLeavesItLocked() {
        val id = "f5653516d2" // 199 ₽
        open(id)
        rule.onNodeWithText("Купить набор за 199 ₽").performScrollTo().performClick()
        // PayQrOverlay opens the pay page in the browser; its polling never hears of a payment.
        waitFor(T) { rule.mainClock.advanceTimeByFrame(); shadowOf(rule.activity).peekNextStartedActivity()?.dataString == "${Stub.server.url}pay/$id" }
        // The stub still denies access, because no payment arrived.
        assertFalse(synchronized(state) { state.access(user(), state.films.getValue(id)) })
    }

    @Test fun tappingAFrameOfAFreeFilmOpensTheReaderThere() {
        val id = "74a47ade60"
        open(id)
        rule.onAllNodesWithContentDescription("Кадр")[1].performScrollTo().performClick()
        waitFor(T) { rule.activity.reader != null }
        // frames[1] is the second frame, the one tapped above.
        val idx = synchronized(state) { state.films.getValue(id).frames[1].idx }
        assertEquals(id, rule.activity.reader?.film?.id)
        // WatchRestoredPreviewAction reads Frame.idx as 1-based.
        assertEquals((idx - 1).coerceAtLeast(0), rule.activity.reader?.index)
    }
}
