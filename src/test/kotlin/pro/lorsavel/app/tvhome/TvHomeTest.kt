package pro.lorsavel.app.tvhome

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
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
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun key(code: Int) = rule.runOnUiThread {
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test fun dpadOpensAShelfFilmAndBackKeepsTheShelf() {
        rule.waitForText("Смотреть диафильм")
        System.err.println("T1 " + System.currentTimeMillis())
        val vm = rule.activity.catalogVmRef!!
        val genre = vm.categories.value!!.genres.first()
        System.err.println("T2 " + System.currentTimeMillis())
        waitFor { (vm.rows.value["genre:$genre"]?.films?.size ?: 0) >= 7 }
        System.err.println("T3 " + System.currentTimeMillis())
        val films = vm.rows.value["genre:$genre"]!!.films
        assertTrue(rule.texts().contains(genre))
        System.err.println("T4 " + System.currentTimeMillis())

        // From «Смотреть диафильм» down to the first shelf, then far enough right that it scrolls.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        System.err.println("T5 " + System.currentTimeMillis())
        repeat(6) { key(KeyEvent.KEYCODE_DPAD_RIGHT); rule.waitForIdle() }
        System.err.println("T6 " + System.currentTimeMillis())
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        System.err.println("T7 " + System.currentTimeMillis())
        waitFor { rule.activity.filmCard != null }
        System.err.println("T8 " + System.currentTimeMillis())
        assertEquals(films[6].id, rule.activity.filmCard!!.id)
        System.err.println("T9 " + System.currentTimeMillis())
        // The home leaves while the film is open.
        waitFor { "Смотреть диафильм" !in rule.texts().joinToString() }
        System.err.println("T10 " + System.currentTimeMillis())

        rule.runOnUiThread { rule.activity.onBack() }
        System.err.println("T11 " + System.currentTimeMillis())
        rule.waitForText(genre)
        System.err.println("T12 " + System.currentTimeMillis())
        assertTrue(TvRestore.shelf.getValue(genre).first > 0)
        System.err.println("T13 " + System.currentTimeMillis())
        // The same tile has the focus again: OK opens the same film.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        System.err.println("T14 " + System.currentTimeMillis())
        waitFor { rule.activity.filmCard != null }
        System.err.println("T15 " + System.currentTimeMillis())
        assertEquals(films[6].id, rule.activity.filmCard!!.id)
        System.err.println("T16 " + System.currentTimeMillis())

        rule.runOnUiThread { rule.activity.onBack() }
        System.err.println("T17 " + System.currentTimeMillis())
        rule.runOnUiThread { rule.activity.onBack() }
        System.err.println("T18 " + System.currentTimeMillis())
        rule.waitForText("Выйти из приложения?")
        System.err.println("T19 " + System.currentTimeMillis())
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
