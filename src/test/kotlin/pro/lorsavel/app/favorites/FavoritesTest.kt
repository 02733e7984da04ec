/*
 * Checks the favourites screen reached from the bottom navigation, on a tall phone layout.
 * Favourites are seeded either through Api.service.toggleFavorite or directly on the stub's user
 * under its lock. Each test first waits for a catalogue title, so the app holds its guest token
 * before guestUser looks the user up. Remove buttons are found as clickable nodes beside a film's
 * title. Tests that make the stub fail, as a whole or on one path, restore it in finally so later
 * tests get a working server.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.lorsavel.app.appRule
import pro.lorsavel.app.guestUser
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.User

/** Favourites from the phone's bottom navigation, against the stub (a tall screen, so every section shows). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w900dp-h2400dp")
class FavoritesTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val state = Stub.server.state
    /**
     * getValue throws for an id the stub's catalogue lacks.
     */
    private fun title(id: String) = synchronized(state) { state.films.getValue(id).title }

    /** The app's guest on the stub, once the catalog has started (so the app holds its token). */
    private fun user(): User {
        // The first stub film's title appearing means the catalogue has loaded through the app's
        // session.
        rule.waitForText(title(state.films.keys.first()))
        return guestUser(app)
    }

    private fun openFavorites() = rule.onNodeWithContentDescription("Избранное").performClick()

    /** Remove buttons: only favourites' tiles have one, next to the film's title. */
    private fun removeButtons(id: String) =
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(title(id))), useUnmergedTree = true)

    @Test fun listsStarredFilmsAndRemovingOneRemovesItOnTheServer() {
        val u = user()
        // Each toggle stars a film the fresh guest has not starred yet.
        runBlocking { Api.service.toggleFavorite(PLAIN); Api.service.toggleFavorite(OTHER) }
        openFavorites()
        // Waits until each film shows exactly one remove button.
        waitFor { removeButtons(PLAIN).fetchSemanticsNodes().size == 1 && removeButtons(OTHER).fetchSemanticsNodes().size == 1 }
        removeButtons(PLAIN).onFirst().performClick()
        // Waits until the star is gone both on the server and from the screen.
        waitFor { synchronized(state) { PLAIN !in u.favorites } && removeButtons(PLAIN).fetchSemanticsNodes().isEmpty() }
        assertEquals(setOf(OTHER), synchronized(state) { u.favorites.toSet() })
    }

    @Test fun withTheNetworkOffShowsTheLastSnapshot() {
        user()
        runBlocking { Api.service.toggleFavorite(PLAIN) }
        openFavorites()
        waitFor { removeButtons(PLAIN).fetchSemanticsNodes().size == 1 }
        // Leaves the screen so that opening it again loads it afresh.
        rule.runOnUiThread { rule.activity.onBack() }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no network and the stub down, the list can only come from the saved snapshot.
        Stub.server.unavailable = true
        try {
            openFavorites()
            waitFor { removeButtons(PLAIN).fetchSemanticsNodes().size == 1 }
            assertFalse(rule.texts().any { "Не удалось загрузить избранное" in it })
        } finally {
            Stub.server.unavailable = false
        }
    }

    @Test fun aFailedFavouritesRequestShowsAnErrorNotAnEmptyList() {
        user()
        runBlocking { Api.service.toggleFavorite(PLAIN) }
        // Only the request behind the list fails, while the guest's star stays on the server.
        Stub.server.unavailablePaths = setOf("api/me")
        try {
            openFavorites()
            rule.waitForText("Не удалось загрузить избранное")
        } finally {
            Stub.server.unavailablePaths = emptySet()
        }
    }

    @Test fun sectionsGroupVoicedBoughtVideoAndTheRest() {
        val u = user()
        // Seeded straight on the stub's user, bypassing the app.
        synchronized(state) { u.favorites += listOf(PLAIN, VIDEO, BOUGHT); u.purchased += BOUGHT; u.voiced += VOICED }
        openFavorites()
        rule.waitForText("Остальное избранное")
        // Only texts from the last «Избранное» onwards are kept, so the order is checked within
        // that part of the screen.
        val shown = rule.texts().let { it.drop(it.lastIndexOf("Избранное")) }
        val order = listOf("Озвучено вами", title(VOICED), "Куплено", title(BOUGHT), "Видео", title(VIDEO), "Остальное избранное", title(PLAIN))
        // The filter keeps just the headings and titles, in the order they are shown.
        assertEquals(order, shown.filter { it in order })
        // The voiced film is not a favourite: removing it would star it, so it has no remove button.
        assertEquals(0, removeButtons(VOICED).fetchSemanticsNodes().size)
        assertEquals(1, removeButtons(PLAIN).fetchSemanticsNodes().size)
    }

    /**
     * Stub film ids used by the tests; each name gives the role its film plays.
     */
    private companion object {
        const val PLAIN = "e363b5f112"
        const val OTHER = "7b10478c83"
        const val VIDEO = "70468aa3b2"
        const val BOUGHT = "966766d9ee"
        const val VOICED = "43abd99c04"
    }
}
