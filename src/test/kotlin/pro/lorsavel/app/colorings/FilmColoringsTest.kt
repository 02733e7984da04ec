/*
 * Tests the colorings section of one film's card on a taller phone screen against Stub.server.
 * openColorings opens the card through openFilm, waits for the film's description and taps the
 * «Раскраски» tile. Which sheets are locked follows the guest's subUntil in the server's state,
 * which tests change under its lock. The admin flag makes deleting possible. saveToPickedFile
 * answers the document picker by tying a temporary file's stream to a made-up content URI and
 * returning that URI as the result. restoreSheets clears deletedColorings after each test, so
 * sheets deleted by one test return for the next.
 */
package pro.lorsavel.app.colorings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.lorsavel.app.appRule
import pro.lorsavel.app.guestUser
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.Images
import stubs.User
import stubs.nowSeconds

/** Waits on the shared machine are long. */
private const val T = 60_000L

/** A film's colorings opened from its card's tile: browse, save, request, admin delete. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class FilmColoringsTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    private val state = Stub.server.state
    private val film = "fa64b33bff" // sheets 1 (free), 2 and 3
    /**
     * The sheets are read once when the class is built, before any test deletes some.
     */
    private val sheets = synchronized(state) { state.films.getValue(film).colorings }

    /**
     * Two tests add to deletedColorings, so the list is cleared after every test.
     */
    @After fun restoreSheets() = synchronized(state) { state.deletedColorings.clear() }

    /**
     * guestUser reads the token kept in preferences, so this is the account the activity signed in
     * as.
     */
    private fun user(): User = guestUser(rule.activity)

    /** The card as a catalog tile opens it, then its «Раскраски» tile; [beforeTap] runs once the card is shown. */
    private fun openColorings(beforeTap: () -> Unit = {}) {
        rule.runOnUiThread { rule.activity.openFilm(Film(film)) }
        // The description on screen shows the card has loaded before the tile is tapped.
        rule.waitForText(synchronized(state) { state.films.getValue(film).descr }, T)
        beforeTap()
        rule.onNodeWithText("Раскраски").performScrollTo().performClick()
        rule.waitForText("· Раскраски", T)
    }

    /** Taps «Сохранить» and answers the file picker with a document that writes to a new file; returns the file. */
    private fun saveToPickedFile(): File {
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        // The save tap starts the picker for a result instead of writing anywhere itself.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        val file = File.createTempFile("coloring", ".png").apply { deleteOnExit() }
        val picked = Uri.parse("content://documents.example/document/${file.name}")
        // registerOutputStream makes the shadow content resolver write to the temp file when the
        // app opens the picked URI.
        shadowOf(rule.activity.contentResolver).registerOutputStream(picked, FileOutputStream(file))
        // The result arrives as if the user chose the URI in the picker.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked)) }
        return file
    }

    @Test fun theSectionListsTheSheets_aLockedOneShowsLargeWithTheHintAndNoSave() {
        openColorings()
        rule.waitForText("03 🔒", T)
        // For a guest sheet 01 is free and 02 and 03 carry the lock.
        assertTrue(rule.texts().containsAll(listOf("01", "02 🔒", "03 🔒")))
        assertTrue(rule.texts().contains("Сохранить"))

        rule.onNodeWithText("03 🔒").performClick()
        rule.waitForText("доступна по подписке", T)
        rule.onNodeWithContentDescription("Раскраска 3").assertExists()
        assertFalse(rule.texts().contains("Сохранить"))
    }

    @Test fun savingAFreeSheetWritesTheImageToThePickedFile() {
        openColorings()
        rule.waitForText("01", T)
        val file = saveToPickedFile()
        rule.waitForText("Раскраска сохранена", T)
        // The saved file must equal the server's image byte for byte.
        assertArrayEquals(Images.bytes("/colorings/${sheets[0].id}.png"), file.readBytes())
    }

    @Test fun aSubscriberSavesAnySheet_butNotOnceTheSubscriptionHasEnded() {
        // One hour ahead counts as a live subscription.
        synchronized(state) { user().subUntil = nowSeconds() + 3600 }
        openColorings()
        rule.waitForText("03", T)
        assertFalse(rule.texts().any { "🔒" in it })
        rule.onNodeWithText("03").performClick()
        // Once a sheet is opened, two nodes carry its description.
        rule.onAllNodesWithContentDescription("Раскраска 3").assertCountEquals(2)

        // Ending the subscription on the server leaves the screen showing the sheet unlocked, so
        // the save request is refused and the file stays empty.
        synchronized(state) { user().subUntil = 0 }
        val file = saveToPickedFile()
        rule.waitForText("Не удалось сохранить раскраску", T)
        assertEquals(0L, file.length())
    }

    @Test fun comingBackAfterSubscribingUnlocksTheSheets() {
        openColorings()
        rule.waitForText("02 🔒", T)
        // STARTED pauses the activity; the subscription changes while it is paused, and RESUMED
        // brings it back, after which the sheets must show without locks.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        synchronized(state) { user().subUntil = nowSeconds() + 3600 }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor(T) { rule.texts().containsAll(listOf("02", "03")) }
    }

    @Test fun aFilmWithNoSheetsOffersTheRequest_whichReachesTheServerOnce() {
        // The sheets are deleted after the card is shown but before the section loads, so the
        // section finds none.
        openColorings { synchronized(state) { state.deletedColorings += sheets.map { it.id } } }
        rule.waitForText("Попросить раскраски", T)
        rule.onNodeWithText("Попросить раскраски").performScrollTo().performClick()
        rule.waitForText("Спасибо!", T)
        assertFalse(rule.texts().contains("Попросить раскраски"))
        val guest = rule.activity.getSharedPreferences("coloring-requests", Context.MODE_PRIVATE).getString("guest", null)
        // Exactly one request is recorded, for this film and the guest value the app kept in its
        // "coloring-requests" preferences.
        assertEquals(listOf(film to guest), synchronized(state) { state.coloringRequests.toList() })
    }

    @Test fun anAdminDeletesASheetAfterConfirming() {
        synchronized(state) { user().admin = true }
        openColorings()
        rule.waitForText("02 🔒", T)
        rule.onNodeWithText("02 🔒").performClick()
        rule.onNodeWithText("Удалить раскраску").performScrollTo().performClick()
        rule.waitForText("Убрать эту раскраску из диафильма?", T)
        // Nothing is deleted until the dialog is confirmed.
        assertTrue(synchronized(state) { state.deletedColorings.isEmpty() })
        rule.onNodeWithText("Удалить").performClick()
        waitFor(T) { synchronized(state) { sheets[1].id in state.deletedColorings } }
        // Sheet 02 leaves the list while 03 stays.
        waitFor(T) { "02 🔒" !in rule.texts() && "03 🔒" in rule.texts() }
        assertNull(rule.texts().find { "Убрать эту" in it })
    }
}
