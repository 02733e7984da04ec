package pro.lorsavel.app.phone

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.Stub
import pro.lorsavel.app.texts
import pro.lorsavel.app.waitFor

/** The phone catalog, started from MainActivity as a new user would. */
@RunWith(AndroidJUnit4::class)
class PhoneCatalogTest {
    init { Stub.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun showsTheSeedsFilmsAsTiles() {
        val first = synchronized(Stub.server.state) { Stub.server.state.films.values.first().title }
        try { waitFor { rule.activity.catalogVmRef?.state?.value is pro.lorsavel.app.CatalogViewModel.State.Ready } }
        catch (e: AssertionError) { throw AssertionError(rule.texts().toString() + rule.activity.catalogVmRef?.state?.value) }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(first))
        rule.waitForIdle()
        println("TEXTS " + rule.texts())
    }
}
