package pro.lorsavel.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer
import stubs.User
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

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

/**
 * The rule every class starts its activity with. Its effects run as under the rule's own unconfined dispatcher,
 * in place on the main thread, but one that another thread resumes (after a network call, Coil's decoding or
 * Dispatchers.IO) goes back to the main looper, as under the main dispatcher on a device, instead of going on
 * there beside the layout.
 */
@OptIn(ExperimentalTestApi::class)
inline fun <reified A : ComponentActivity> appRule() = createAndroidComposeRule<A>(MainThreadEffects())

/** The dispatcher of [appRule]; its scheduler is the rule's clock. The rule takes only a [TestDispatcher], whose constructor is internal. */
@Suppress("INVISIBLE_REFERENCE")
class MainThreadEffects : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val main = Handler(Looper.getMainLooper())
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (main.looper.isCurrentThread) block.run() else main.post(block)
    }

    /**
     * The rule puts its frame-deferring interceptor over the effects under a key of its own; a context's plus would
     * keep this dispatcher in its place, so it gives way and stays only as that interceptor's parent.
     */
    @OptIn(ExperimentalStdlibApi::class)
    override fun minusKey(key: CoroutineContext.Key<*>) =
        if (key is AbstractCoroutineContextKey<*, *> && key !== CoroutineDispatcher) EmptyCoroutineContext else super.minusKey(key)
}
