package pro.lorsavel.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer
import stubs.User

/** The backend stand-in, started once per test sandbox; the app's setting points every host at it. */
object Stub {
    val server: StubServer by lazy {
        StubServer().start().also { System.setProperty("lorsavel.server", it.url) }
    }
}

/** The stub's account behind the guest token the app keeps in [ctx]. */
fun guestUser(ctx: Context): User {
    val token = ctx.getSharedPreferences("lorsavel_auth", Context.MODE_PRIVATE).getString("guest_token", null)!!
    return synchronized(Stub.server.state) { Stub.server.state.userByToken(token)!! }
}

/** Runs the main looper (and so Compose) until [cond] holds, letting the app's network threads work. */
fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** Every text on the screen, in tree order. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

/** Waits until a text containing [part] is on the screen. */
fun ComposeTestRule.waitForText(part: String, timeoutMs: Long = 15_000) =
    waitFor(timeoutMs) { texts().any { part in it } }
