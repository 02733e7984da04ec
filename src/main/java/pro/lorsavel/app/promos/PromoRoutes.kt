/*
 * Classifies URLs with three independent checks. Each one parses with java.net.URI inside
 * runCatching, so a malformed string yields null or false instead of throwing. Each one also
 * requires the promo origin's exact scheme, host and port, and no user info.
 */
package pro.lorsavel.app.promos

import java.net.URI
import java.net.URLDecoder
import pro.lorsavel.app.data.Api

/** The promo pages' origin, through the lorsavel.server setting (Api.host). */
val PROMO_ORIGIN: String get() = Api.host("https://promos.example/").trimEnd('/')

private fun URI.onPromoOrigin(): Boolean = URI(PROMO_ORIGIN).let { o ->
    scheme == o.scheme && host == o.host && port == o.port && userInfo == null
}

const val TELEGRAM_CHANNEL = "https://t.me/+ExampleChannelInvite"

/**
 * Разбирает href баннера в [PromoTarget]. Нераспознанный или невалидный href даёт `null`.
 */
internal fun promoTarget(raw: String): PromoTarget? = runCatching {
    val uri = URI(PROMO_ORIGIN).resolve(raw)
    when {
        uri.scheme == "lorsavel" && uri.host == "film" &&
            uri.userInfo == null && uri.port == -1 -> {
            val id = uri.path.removePrefix("/")
            if (!Regex("[a-f0-9]{10}").matches(id)) null
            else PromoTarget.Film(
                id = id,
                title = uri.rawQuery.orEmpty().split('&')
                    .firstOrNull { it.startsWith("title=") }
                    ?.substringAfter('=')
                    ?.let { URLDecoder.decode(it, "UTF-8") }
                    .orEmpty()
                    .take(300),
            )
        }
        // Compares the raw string, not the parsed URI, so only the exact invite link matches, and
        // it is checked before the generic https branch.
        raw == TELEGRAM_CHANNEL -> PromoTarget.Telegram
        uri.onPromoOrigin() -> when (uri.path) {
            "/mir" -> PromoTarget.Globe
            "/ozvuchka" -> PromoTarget.VoiceGuide
            else -> PromoTarget.Web(uri.toASCIIString())
        }
        // Любой другой https-URL с хостом без пробелов — в WebView.
        uri.scheme == "https" && uri.host != null &&
            uri.userInfo == null && uri.port == -1 &&
            uri.host.none(Char::isWhitespace) ->
            PromoTarget.Web(uri.toASCIIString())
        else -> null
    }
}.getOrNull()

/**
 * Only the two HTML pages and the five listed vendor files map to bundled asset paths; any other
 * path on the origin, including other vendor names, returns null.
 */
internal fun promoAsset(raw: String): String? = runCatching {
    val uri = URI(raw)
    when {
        uri.onPromoOrigin() -> when (uri.path) {
            "/__android_promos__/globe.html" -> "promos/globe.html"
            "/__android_promos__/banner.html" -> "promos/banner.html"
            else -> uri.path.removePrefix("/__android_promos__/vendor/")
                .takeIf { uri.path.startsWith("/__android_promos__/vendor/") }
                ?.takeIf { name ->
                    name in setOf(
                        "d3-array.min.js", "d3-geo.min.js",
                        "topojson-client.min.js", "countries-110m.json",
                        "countries-50m.json",
                    )
                }
                ?.let { "promos/vendor/$it" }
        }
        else -> null
    }
}.getOrNull()

internal fun promoNetworkResource(raw: String): Boolean = runCatching {
    val uri = URI(raw)
    uri.onPromoOrigin() && when {
            uri.path == "/api/globe" -> true
            // Allows letters, digits, underscore, dot and hyphen but no slash, so nested paths
            // under /static/banners are refused.
            Regex("/static/banners/[a-zA-Z0-9_.-]+\\.(?:jpg|jpeg|png|webp)")
                .matches(uri.path) -> true
            uri.path == "/static/fonts/nunito-bold-cyrillic.ttf" -> true
            Regex("/tile-covers/[a-f0-9]{10}\\.jpg").matches(uri.path) -> true
            else -> false
        }
}.getOrDefault(false)
