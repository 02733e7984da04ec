/*
 * Unit-tests the pure promo rules without Android or the stub server. `promoTarget` maps a link to
 * a screen or to null. `promoAsset` and `promoNetworkResource` decide what the promo WebView may
 * load. `BannerFeedStore` validates the banner JSON and falls back to the last good copy.
 */
package pro.lorsavel.app.promos

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** promoTarget's routes, the pages' allow-lists and BannerFeedStore's checks (without lorsavel.server). */
class PromoRulesTest {
    @Test fun linksRouteToTheirTargets() {
        // The percent-encoded title is decoded to "Ёжик"; a non-numeric id such as "xyz" gives
        // null.
        assertEquals(PromoTarget.Film("0123456789", "Ёжик"), promoTarget("lorsavel://film/0123456789?title=%D0%81%D0%B6%D0%B8%D0%BA"))
        assertNull(promoTarget("lorsavel://film/xyz"))
        assertEquals(PromoTarget.Telegram, promoTarget(TELEGRAM_CHANNEL))
        // Bare paths resolve against the promo origin: "/mir" is the globe and "/about" becomes a
        // web page there.
        assertEquals(PromoTarget.Globe, promoTarget("/mir"))
        assertEquals(PromoTarget.VoiceGuide, promoTarget("https://promos.example/ozvuchka"))
        assertEquals(PromoTarget.Web("https://promos.example/about"), promoTarget("/about"))
        assertEquals(PromoTarget.Web("https://other.example/a"), promoTarget("https://other.example/a"))
        // Plain http is refused, and so is the promo host with an explicit port.
        assertNull(promoTarget("http://other.example/a"))
        assertNull(promoTarget("https://promos.example:8443/mir"))
    }

    @Test fun onlyListedFilesAndResourcesOfThePromoOrigin() {
        // The query is dropped and the path under `__android_promos__` maps to the bundled
        // `promos/` asset, but only for listed files and only on the promo host.
        assertEquals("promos/globe.html", promoAsset("https://promos.example/__android_promos__/globe.html?theme=dark"))
        assertEquals("promos/vendor/countries-110m.json", promoAsset("https://promos.example/__android_promos__/vendor/countries-110m.json"))
        assertNull(promoAsset("https://promos.example/__android_promos__/vendor/other.js"))
        assertNull(promoAsset("https://lorsavel.example/__android_promos__/banner.html"))
        assertTrue(promoNetworkResource("https://promos.example/api/globe"))
        assertFalse(promoNetworkResource("https://promos.example/static/banners/a/b.jpg"))
        // A URL with user info is refused even when the host and path match.
        assertFalse(promoNetworkResource("https://user@promos.example/api/globe"))
    }

    /**
     * The good feed has a numeric version 1, a 64-character revision of lowercase "a", an html
     * string and a css string; each check below changes one of these.
     */
    private val ok = """{"version":1,"revision":"${"a".repeat(64)}","html":"<a href=\"/mir\">x</a>","css":"a{}"}"""

    @Test fun theFeedIsCheckedAndTheLastGoodOneKept() {
        assertTrue(BannerFeedStore.valid(ok))
        assertFalse(BannerFeedStore.valid(ok.replace("\"version\":1", "\"version\":\"1\"")))
        assertFalse(BannerFeedStore.valid(ok.replace("<a href", "<a onclick=\\\"x()\\\" href")))
        assertFalse(BannerFeedStore.valid(ok.replace("a{}", "@import url(x)")))
        assertFalse(BannerFeedStore.valid(ok.replace("a".repeat(64), "A".repeat(64))))
        val store = BannerFeedStore(File(Files.createTempDirectory("feed").toFile(), "promos/banner-v1.json"))
        // A failing fetch with nothing cached gives null.
        assertNull(store.load { error("offline") })
        assertEquals(ok, store.load { ok })
        // A rejected fetch returns the stored good feed instead of the new one.
        assertEquals(ok, store.load { ok.replace("<a ", "<b ") })
        assertEquals(ok, store.cached())
    }
}
