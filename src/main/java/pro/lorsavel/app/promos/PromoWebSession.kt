/*
 * Hosts one bundled promo page in a WebView that attach builds once and reuses, reloading only
 * when the requested theme differs from the last one loaded. The WebViewClient decides every
 * navigation and request: the page's own file stays in place, a user-tapped top-level link goes to
 * onTarget, bundled files come from the app's assets, the banner feed comes from BannerFeedStore,
 * and everything else gets 403. resume, pause and each finished load mirror the active flag into
 * the page as window.promoActive.
 */
package pro.lorsavel.app.promos

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.File

/**
 * Matched only as this exact string or with exactly ?cache=1 appended; any other query string
 * falls through to the asset, allowlist and 403 checks.
 */
private val BANNER_FEED_URL get() = "$PROMO_ORIGIN/api/android/banners"

/**
 * Long-lived WebView that hosts one bundled promo page (`promos/<page>.html`). It is created on
 * the first attach, kept alive between attaches and reloaded only when the theme changes.
 *
 * Navigation to the page's own file stays inside this WebView; any other top-level navigation is
 * cancelled, and a top-level tap is forwarded via [onTarget] for the host to open. Assets come
 * from the bundled `promos/` folder, rooted at `<PROMO_ORIGIN>/__android_promos__/`; the banner
 * page's feed is served from the on-device store, allowlisted network subresources load normally
 * and every other request is blocked.
 */
class PromoWebSession(private val context: Context, private val page: String) {

    /**
     * Read when a page finishes loading, so a reload that lands while paused still reports false.
     */
    private var active = false
    /**
     * Theme of the last loaded page; null means nothing loaded yet, so the first attach always
     * loads.
     */
    private var theme: Boolean? = null
    private var web: WebView? = null
    private val bannerFeed = BannerFeedStore(File(context.filesDir, "promos/banner-v1.json"))

    /** Called for each top-level navigation target the user tapped. */
    var onTarget: (PromoTarget) -> Unit = {}

    /**
     * Attaches/returns the WebView pointed at [page] with the current [dark] theme. The caller
     * owns inserting the returned view into its container; this only detaches/creates and reloads
     * on a theme change. NOTE: [page] is read at creation; a session serves exactly one page.
     */
    fun attach(dark: Boolean): WebView {
        val existing = web ?: run {
            val wv = WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                )
                if (page == "banner") installBannerTouchArbitration(this)
                setBackgroundColor(Color.TRANSPARENT)
                // JavaScript is needed for the page scripts and the evaluateJavascript calls; file
                // and content access stay off because bundled files are served through
                // shouldInterceptRequest from the app's assets.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.javaScriptCanOpenWindowsAutomatically = false
                settings.setSupportMultipleWindows(false)
                settings.mediaPlaybackRequiresUserGesture = true
                webViewClient = object : WebViewClient() {
                    // Tells the freshly loaded page whether the session is currently active.
                    override fun onPageFinished(view: WebView, url: String) {
                        // Kotlin interpolates the Boolean as the JavaScript literal true or false.
                        view.evaluateJavascript("window.promoActive = $active", null)
                    }

                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        // Loading the page's own bundled file stays inside this WebView.
                        if (request.isForMainFrame &&
                            promoAsset(request.url.toString()) == "promos/$page.html"
                        ) return false
                        // Only a top-level browser tap may leave the promo; never a redirect.
                        if (request.isForMainFrame && request.hasGesture()) {
                            // A null from promoTarget forwards nothing, but the navigation is
                            // still cancelled below.
                            promoTarget(request.url.toString())?.let(onTarget)
                        }
                        return true
                    }

                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? {
                        val url = request.url.toString()
                        // The banner feed route is served from the device store; `?cache=1` reads
                        // only the cached copy. Without any data it answers 503.
                        if (page == "banner" && (
                                url == BANNER_FEED_URL || url == "$BANNER_FEED_URL?cache=1")
                        ) {
                            // A null feed from either store call gives 503 with body {}, so the
                            // page always receives parseable JSON; no-store keeps the WebView from
                            // caching either answer.
                            val cacheOnly = url.endsWith("?cache=1")
                            val feed = if (cacheOnly) bannerFeed.cached() else bannerFeed.load()
                            return WebResourceResponse(
                                "application/json", "UTF-8", if (feed != null) 200 else 503,
                                if (feed != null) "OK" else "Unavailable",
                                mapOf("Cache-Control" to "no-store"),
                                ByteArrayInputStream((feed ?: "{}").toByteArray()),
                            )
                        }
                        // Only .js and .json get their own type; every other bundled path,
                        // including the page itself, is served as text/html.
                        promoAsset(url)?.let { path ->
                            val mime = when {
                                path.endsWith(".js") -> "application/javascript"
                                path.endsWith(".json") -> "application/json"
                                else -> "text/html"
                            }
                            return WebResourceResponse(
                                mime,
                                "UTF-8",
                                view.context.assets.open(path),
                            )
                        }
                        // Allowlisted network subresources load normally; every navigation and
                        // every other request is blocked.
                        if (!request.isForMainFrame && promoNetworkResource(url)) return null
                        // Reached for main-frame requests and for any URL the allowlist rejects;
                        // an empty 403 ends the request without touching the network.
                        return WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            403,
                            "Blocked",
                            emptyMap(),
                            ByteArrayInputStream(ByteArray(0)),
                        )
                    }
                }
            }
            web = wv
            wv
        }
        // Example: attach(false) twice loads once; a later attach(true) reloads with ?theme=dark,
        // which restarts the page and its in-page state.
        if (theme != dark) {
            theme = dark
            existing.loadUrl("$PROMO_ORIGIN/__android_promos__/$page.html?theme=${if (dark) "dark" else "light"}")
        }
        (existing.parent as? ViewGroup)?.removeView(existing)
        return existing
    }

    /** Back inside the promo runs the page's own in-page back; [orClose] when it is not handled. */
    fun back(orClose: () -> Unit) {
        val wv = web
        if (wv == null) {
            orClose()
            return
        }
        // The callback gets the result serialized as JSON, so only the string "true" counts as
        // handled; false, null or a missing promoBack all close.
        wv.evaluateJavascript("Boolean(window.promoBack && window.promoBack())") { handled ->
            if (handled != "true") orClose()
        }
    }

    fun resume() {
        // Set before the script runs so a load finishing meanwhile also reports true.
        active = true
        web?.onResume()
        // Let the page resume and refresh its banner feed; a no-op when no refresher is installed.
        web?.evaluateJavascript(
            "window.promoActive = true; window.refreshBannerFeed && window.refreshBannerFeed()",
            null,
        )
    }

    fun pause() {
        active = false
        web?.evaluateJavascript("window.promoActive = false", null)
        web?.onPause()
    }

    /** Release the WebView entirely (re-created on the next attach). */
    fun destroy() {
        // Removed from its parent before destroy, since a destroyed WebView must not stay in a
        // view hierarchy.
        web?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.stopLoading()
            it.destroy()
        }
        web = null
        // Clearing theme forces the next attach to load the page; resetting onTarget releases the
        // host's callback.
        theme = null
        onTarget = {}
    }
}
