package pro.lorsavel.app.tvhome

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pro.lorsavel.app.appRule
import pro.lorsavel.app.Stub
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText

/** Started on a TV, MainActivity shows the TV home: hero, shelves, the D-pad, search. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvHomeTest {
    init {
        Stub.server
        System.setProperty("stub.remote.hold.ms", "1000")
        tvMode()
        // TvRestore is process-wide: each test's home starts at the top, not where the last one left it.
        TvRestore.scrollIndex = 0; TvRestore.scrollOffset = 0
    }

    @get:Rule val rule = appRule<MainActivity>()

    private fun key(code: Int) = rule.runOnUiThread {
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test fun dpadOpensAShelfFilmAndBackKeepsTheShelf() {
        rule.waitForText("Смотреть диафильм")
        val vm = rule.activity.catalogVmRef!!
        val genre = vm.categories.value!!.genres.first()
        waitFor { (vm.rows.value["genre:$genre"]?.films?.size ?: 0) >= 7 }
        val films = vm.rows.value["genre:$genre"]!!.films
        assertTrue(rule.texts().contains(genre))

        // From «Смотреть диафильм» down to the first shelf, then far enough right that it scrolls.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        repeat(6) { key(KeyEvent.KEYCODE_DPAD_RIGHT); rule.waitForIdle() }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { rule.activity.filmCard != null }
        assertEquals(films[6].id, rule.activity.filmCard!!.id)
        // The home leaves while the film is open.
        waitFor { "Смотреть диафильм" !in rule.texts().joinToString() }

        rule.runOnUiThread { rule.activity.onBack() }
        rule.waitForText(genre)
        assertTrue(TvRestore.shelf.getValue(genre).first > 0)
        // The same tile has the focus again: OK opens the same film.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { rule.activity.filmCard != null }
        assertEquals(films[6].id, rule.activity.filmCard!!.id)

        rule.runOnUiThread { rule.activity.onBack() }
        rule.runOnUiThread { rule.activity.onBack() }
        rule.waitForText("Выйти из приложения?")
    }

    private fun remote(vararg codes: String) = codes.forEach { rule.runOnUiThread { rule.activity.injectRemoteKey(it) }; rule.waitForIdle() }

    /**
     * The phone remote alone, with the text widths a TV draws: up into the search field and out of
     * it to «Избранное» (right, opened), back down (down) and to «Сказки» (left); a tale, its
     * start, a choice; back comes home.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theRemoteLeavesTheSearchFieldForTheTopRowAndPlaysATale() {
        rule.waitForText("Смотреть диафильм")
        // A TV is not in touch mode; the native graphics leave the window in it.
        rule.runOnUiThread { rule.activity.window.decorView.requestFocusFromTouch() }
        val field = rule.onNode(hasSetTextAction())
        remote("up", "up")
        field.assertIsFocused()
        remote("right")
        rule.onNodeWithContentDescription("Избранное").assertIsFocused()
        remote("ok")
        waitFor { rule.activity.showFavorites }
        rule.runOnUiThread { rule.activity.onBack() }
        rule.waitForText("Смотреть диафильм")
        // The home starts on the hero's button again.
        remote("up", "up", "down")
        field.assertIsNotFocused()
        remote("up")
        field.assertIsFocused()
        remote("left")
        rule.onNode(hasText("Сказки") and hasClickAction()).assertIsFocused()
        remote("ok")
        rule.waitForText("Лисёнок и туман — куда свернуть в лесу")
        remote("ok")
        rule.waitForText("Начать сказку")
        remote("ok")
        rule.waitForText("🦉 Пойти на голос совы")
        remote("down", "ok")
        rule.waitForText("Сова угостила лисёнка")
        remote("back", "back", "back")
        rule.waitForText("Смотреть диафильм")
        assertFalse(rule.activity.showTales)
    }

    @Test fun aSearchShowsTheResultsGrid() {
        rule.waitForText("Смотреть диафильм")
        rule.onNode(hasSetTextAction()).performTextInput("Ёжик")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitFor { "Ёжик и звёздная тропинка" in rule.texts() && "Все диафильмы" !in rule.texts() }
    }
}

/** Robolectric's UiModeManager says TV (the activity asks it, not the qualifiers). */
fun tvMode() {
    val ui = ApplicationProvider.getApplicationContext<Context>().getSystemService(UiModeManager::class.java)
    shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
}
