package pro.lorsavel.app

import android.content.Context
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.tv.TvActivity

/** The TV catalog start: LorsavelApp, the guest session, the stub's films and the D-pad. */
@RunWith(AndroidJUnit4::class)
class TvActivityTest {
    init { Stub.server }

    @get:Rule val rule = appRule<TvActivity>()

    @Test fun listsTheStubsFilmsAndShowsTheKeyPressed() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(app is LorsavelApp)
        val count = synchronized(Stub.server.state) { Stub.server.state.films.size }
        rule.waitForText("Каталог: $count")
        val first = Stub.server.state.films.values.first().title
        assertTrue(rule.texts().contains(first))
        // The guest token came from the stub and was kept by Api.init's preferences.
        assertNotNull(app.getSharedPreferences("lorsavel_auth", Context.MODE_PRIVATE).getString("guest_token", null))

        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)) }
        rule.waitForText("код клавиши: 20 (")
    }
}
