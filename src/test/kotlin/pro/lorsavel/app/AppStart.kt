package pro.lorsavel.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import pro.lorsavel.app.tvhome.tvMode
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The README's start command: starts the app as a user would, against the stub, prints the texts
 * on the screen and saves a PNG of it to target/start-<which>.png.
 * -Dapp.start=phone (MainActivity, the default), tv (MainActivity on a TV) or tvactivity.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppStart {
    @Test fun start() {
        Stub.server
        val which = System.getProperty("app.start") ?: "phone"
        if (which != "phone") RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
        if (which == "tv") tvMode()
        val cls = if (which == "tvactivity") "pro.lorsavel.app.tv.TvActivity" else "pro.lorsavel.app.phone.MainActivity"
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>).setup().get()
        // The native graphics look this class up when drawing images; load it on this thread first.
        java.nio.FloatBuffer.allocate(1)
        val root = activity.window.decorView
        val bitmap by lazy { Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888) }
        var texts = emptyList<String>()
        var stable = 0
        // Settled: the texts stayed the same for three seconds after the first ones came. Each check
        // first runs a frame as a screen does: the clock moves on and the window is drawn (Compose
        // lays out what changed as it draws), so the texts are those of the picture saved.
        waitFor(30_000) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            root.draw(Canvas(bitmap))
            val now = texts(activity)
            stable = if (now == texts && now.isNotEmpty()) stable + 1 else 0
            texts = now
            Thread.sleep(100)
            stable >= 30
        }
        println("== $which: texts on the screen")
        texts.forEach { println(it) }
        val out = File("target/start-$which.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.absolutePath}")
        assertTrue(texts.isNotEmpty())
    }

    private fun texts(activity: Activity): List<String> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return emptyList()
        val compose = (content.getChildAt(0) as? ComposeView)?.getChildAt(0) as? ViewRootForTest ?: return emptyList()
        return compose.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }
}
