/*
 * Starts MainActivity with the UI mode shadowed to television and checks its back handling there.
 * On the catalog home, back must show an exit question instead of finishing. The activity finishes
 * only after the remote's key presses choose «Да».
 */
package pro.lorsavel.app.phone

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import pro.lorsavel.app.CatalogViewModel
import pro.lorsavel.app.Stub
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText

/** MainActivity started on a TV: the catalog home, and back on it asks before leaving; the remote chooses «Да». */
@RunWith(AndroidJUnit4::class)
class MainActivityTvTest {
    init { Stub.server }

    @get:Rule val rule = createEmptyComposeRule()

    @Test fun onATvTheHomeAsksBeforeLeaving() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The mode must be set before launch, because `isTv` is asserted right after the activity
        // starts.
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            var act: MainActivity? = null
            sc.onActivity { act = it }
            assertTrue(act!!.isTv)
            // Back is pressed only once the catalog is Ready, so it lands on the home and not on a
            // loading screen.
            waitFor(60_000) { act!!.catalogVmRef?.state?.value is CatalogViewModel.State.Ready }
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("Выйти из приложения?", 30_000)
            // The question is showing, so the activity is still alive at this point.
            assertFalse(act!!.isFinishing)
            // The keys are dispatched as ACTION_DOWN events on the main thread: left, then centre,
            // the sequence that picks «Да».
            sc.onActivity { a -> listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER).forEach { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)) } }
            assertTrue(act!!.isFinishing)
        }
    }
}
