/*
 * Tests the catalog's banner WebView end to end from MainActivity. `page` searches the view tree
 * until a WebView has loaded a bundled promo page. `fetch` and `tap` then call that WebView's
 * client directly with a fake request, as the page itself would. The tests cover the feed and its
 * cache, refused origins, film links, the globe screen and the voice guide's buttons. Shadow state
 * such as `lastLoadedUrl` and `nextStartedActivity` stands in for real navigation.
 */
package pro.lorsavel.app.promos

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.lorsavel.app.appRule
import pro.lorsavel.app.Stub
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.BannerFeed

/** The catalog's banner strip and where its links lead, from MainActivity as a new user. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class PromosTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    /**
     * Depth-first walk of the view tree that collects every WebView under the window's decor view.
     */
    private fun webViews(v: View = rule.activity.window.decorView): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The WebView told to load the bundled promos/<name>.html. */
    private fun page(name: String): WebView {
        var found: WebView? = null
        // WebViews appear only after composition, so each poll first lets the UI go idle.
        waitFor(60_000) {
            rule.waitForIdle()
            found = webViews().firstOrNull { shadowOf(it).lastLoadedUrl.orEmpty().contains("/__android_promos__/$name.html") }
            found != null
        }
        return found!!
    }

    /**
     * A GET with no headers that reports a user gesture; `mainFrame` tells the client whether the
     * whole page or a sub-resource is being loaded.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The page's request for [url] as the WebView would make it; the body, or null when refused (403). */
    private fun fetch(web: WebView, url: String, mainFrame: Boolean = false): String? =
        shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url, mainFrame))
            ?.takeIf { it.statusCode != 403 }?.data?.readBytes()?.decodeToString()

    /** A tap on a link in the page: true when the WebView does not load it itself. */
    private fun tap(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url, true))

    @Test fun theCatalogShowsTheBannerPageWithTheStubsFeed() {
        val banner = page("banner")
        assertTrue(shadowOf(banner).lastLoadedUrl.startsWith("$PROMO_ORIGIN/__android_promos__/banner.html?theme="))
        // The main-frame request for the banner page is served from the bundled asset, which holds
        // the `refreshBannerFeed` script.
        assertTrue(fetch(banner, shadowOf(banner).lastLoadedUrl, mainFrame = true)!!.contains("refreshBannerFeed"))
        val feed = fetch(banner, "$PROMO_ORIGIN/api/android/banners")!!
        assertTrue(feed.contains("lorsavel://film/"))
        // The served feed is also cached in the same file that `BannerFeedStore` uses.
        assertEquals(feed, File(rule.activity.filesDir, "promos/banner-v1.json").readText())
        // A feed with a script is refused: the page keeps the cached one.
        synchronized(Stub.server.state) { Stub.server.state.bannerFeed = BannerFeed("<a href=\"/mir\">x</a><script>1</script>", "a{}") }
        assertEquals(feed, fetch(banner, "$PROMO_ORIGIN/api/android/banners"))
        synchronized(Stub.server.state) { Stub.server.state.bannerFeed = null }
        // Outside the promo origin nothing loads in the page; a tapped web link goes to the browser.
        assertNull(fetch(banner, "https://elsewhere.example/x.js"))
        // A web link outside the promo origin is handled by the app and sent as a VIEW intent.
        assertTrue(tap(banner, "https://elsewhere.example/"))
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://elsewhere.example/", started.dataString)
    }

    @Test fun aFilmLinkOpensTheFilmsCard() {
        val film = synchronized(Stub.server.state) { Stub.server.state.films.values.first { it.isFree && !it.restricted } }
        tap(page("banner"), "lorsavel://film/${film.id}?title=x")
        waitFor(60_000) { rule.activity.filmCard != null }
        assertEquals(film.id, rule.activity.filmCard!!.id)
        // Clears the card so it does not leak into later tests.
        rule.activity.filmCard = null
    }

    @Test fun theMirLinkOpensTheGlobe() {
        tap(page("banner"), "$PROMO_ORIGIN/mir")
        waitFor { rule.activity.promoScreen == PromoTarget.Globe }
        val globe = page("globe")
        rule.waitForText("← Назад")
        // The globe page may load its bundled d3 script through the same interception.
        assertTrue(fetch(globe, "$PROMO_ORIGIN/__android_promos__/vendor/d3-geo.min.js")!!.isNotEmpty())
        // Back from the globe clears `promoScreen`.
        rule.activity.onBack()
        assertNull(rule.activity.promoScreen)
    }

    @Test fun theOzvuchkaLinkOpensTheVoiceGuideWhoseButtonsLeadOn() {
        val banner = page("banner")
        tap(banner, "$PROMO_ORIGIN/ozvuchka")
        // «Выбрать диафильм» closes the guide back to the catalog; the guide is then opened again
        // to test the other buttons.
        rule.onNodeWithText("Выбрать диафильм").performScrollTo().performClick()
        waitFor { rule.activity.promoScreen == null }
        tap(banner, "$PROMO_ORIGIN/ozvuchka")
        rule.onNodeWithText("Настройки приложения").performScrollTo().performClick()
        // «Настройки приложения» starts the system app-details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("Войти в кабинет").performScrollTo().performClick()
        waitFor { rule.activity.showCabinet }
        assertNull(rule.activity.promoScreen)
        // Resets the cabinet flag so it does not affect the next test.
        rule.activity.showCabinet = false
    }
}
