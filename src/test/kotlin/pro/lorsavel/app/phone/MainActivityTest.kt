/*
 * Tests the jobs MainActivity does itself, against the stub server and a 400×800 dp screen.
 * Tapping a catalog tile runs the access check, which either sets `filmCard` or raises the cartoon
 * notice. The theme toggle is read back from preferences after a recreate. An ACTION_VIEW link
 * opens the film named by its id. Back closes an open screen first and only then finishes the
 * activity. Each test waits on activity fields such as `catalogVmRef`, `filmCard` and
 * `cartoonLocked` rather than on fixed delays.
 */
package pro.lorsavel.app.phone

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import pro.lorsavel.app.appRule
import pro.lorsavel.app.CatalogViewModel
import pro.lorsavel.app.Stub
import pro.lorsavel.app.ui.AppTheme
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText

/** MainActivity's own jobs: opening a film through the access check, the theme, deep links. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class MainActivityTest {
    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so `Stub.server` is
     * evaluated before `appRule` below creates the activity.
     */
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    /**
     * Matches the node that has a vertical scroll range, which is the catalog grid; tiles off
     * screen are not composed, so the grid must be scrolled to them first.
     */
    private val grid = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    /**
     * Reads the seed under the server state's lock; `first` throws if no seed film matches, which
     * fails the test instead of picking nothing.
     */
    private fun film(pick: (stubs.SeedFilm) -> Boolean) =
        synchronized(Stub.server.state) { Stub.server.state.films.values.first(pick) }

    private fun tapTile(title: String) {
        // Tiles only exist once the catalog is Ready, so scrolling any earlier would find no node.
        waitFor(60_000) { rule.activity.catalogVmRef?.state?.value is CatalogViewModel.State.Ready }
        rule.onNode(grid).performScrollToNode(hasText(title))
        rule.onNodeWithText(title).performClick()
    }

    @Test fun tappingATileChecksAccessAndOpensTheFilm() {
        val free = film { it.isFree && !it.restricted }
        tapTile(free.title)
        waitFor(60_000) { rule.activity.filmCard != null }
        assertEquals(free.id, rule.activity.filmCard!!.id)
        assertFalse(rule.activity.cartoonLocked)
        // Clears the card so the opened film does not carry over to the next test.
        rule.activity.filmCard = null
    }

    @Test fun aCartoonNeedingASubscriptionShowsTheNotice() {
        // The seed film with type "cartoon" is expected to need a subscription, so no card opens.
        val cartoon = film { it.filmType == "cartoon" }
        tapTile(cartoon.title)
        rule.waitForText("доступны только по подписке", 60_000)
        assertNull(rule.activity.filmCard)
        rule.onNodeWithText("Закрыть").performClick()
        // «Закрыть» must clear `cartoonLocked`, not just hide the text.
        waitFor { !rule.activity.cartoonLocked }
    }

    @Test fun theThemeChoiceSurvivesARestart() {
        val before = AppTheme.dark
        rule.onNodeWithContentDescription("Тема").performClick()
        waitFor { AppTheme.dark != before }
        // Recreating only restarts the activity, so `AppTheme.init` is called to re-read the
        // stored choice.
        rule.activityRule.scenario.recreate()
        // A new start reads the choice back from the preferences.
        AppTheme.init(ApplicationProvider.getApplicationContext())
        assertEquals(!before, AppTheme.dark)
    }

    @Test fun aFilmLinkOpensTheFilmByHash() {
        val f = film { !it.restricted }
        // The path is the slug, or "film" when the slug is blank, then a dash and the id, for
        // example `/d/film-0123456789/`; the activity must open the film from that id.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://slides.example/d/${f.slug.ifBlank { "film" }}-${f.id}/"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use { sc ->
            var opened: String? = null
            // `onActivity` runs on the main thread, so the id is copied out into `opened` before
            // it is checked here.
            waitFor(60_000) { sc.onActivity { opened = it.filmCard?.id }; opened != null }
            assertEquals(f.id, opened)
        }
    }

    @Test fun backClosesTheTopScreenThenAPhoneLeaves() {
        waitFor(60_000) { rule.activity.catalogVmRef?.state?.value is CatalogViewModel.State.Ready }
        rule.runOnUiThread { rule.activity.showFavorites = true }
        // The first back only closes favourites; the activity must still be alive.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertFalse(rule.activity.showFavorites)
        assertFalse(rule.activity.isFinishing)
        // With nothing left on top, a second back finishes the activity on a phone.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(rule.activity.isFinishing)
    }
}
