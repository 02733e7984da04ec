/*
 * Stand-in for the app's backend, for tests and local runs: the promo hosts. The banner feed
 * (api/android/banners, the version-1 JSON the app's BannerFeedStore checks) is the state's
 * bannerFeed, made from the catalogue when first asked: a link per film, the globe, the voice-over
 * guide and the Telegram channel. The globe's places (api/globe) are the films' origins; banner
 * pictures and the globe's film tiles are placeholder pictures (Images).
 */
package stubs

import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The feed's markup and style; a test may swap them inside synchronized(state). */
class BannerFeed(var html: String, var css: String)

fun Router.promoRoutes(state: StubState) {
    get("api/android/banners", Auth.IGNORE) {
        val feed = state.bannerFeed ?: catalogueFeed(state).also { state.bannerFeed = it }
        val revision = MessageDigest.getInstance("SHA-256").digest((feed.html + feed.css).toByteArray())
            .joinToString("") { "%02x".format(it) }
        Reply.json(buildJsonObject {
            put("version", 1)
            put("revision", revision)
            put("html", feed.html)
            put("css", feed.css)
        })
    }

    get("api/globe", Auth.IGNORE) {
        val places = LinkedHashMap<String, MutableList<String>>()
        state.films.values.forEach { f -> f.origins.forEach { places.getOrPut(it) { ArrayList() }.add(f.id) } }
        Reply.json(buildJsonObject {
            put("places", JsonArray(places.map { (name, ids) ->
                buildJsonObject {
                    put("n", name)
                    put("f", JsonArray(ids.map { id -> buildJsonObject { put("id", id) } }))
                }
            }))
        })
    }

    for (prefix in listOf("static/banners", "tile-covers")) {
        get("$prefix/{name}", Auth.IGNORE) { c ->
            val path = "/$prefix/" + c.param("name")
            Reply(200, Images.bytes(path), "image/" + (if (Images.formatOf(path) == "jpg") "jpeg" else "png"))
        }
    }
}

private fun catalogueFeed(state: StubState): BannerFeed {
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
    val films = state.films.values.take(3).joinToString("") { f ->
        "<a class=\"b\" href=\"lorsavel://film/${f.id}?title=${URLEncoder.encode(f.title, "UTF-8")}\">${esc(f.title)}</a>"
    }
    val html = "<div class=\"strip\">$films" +
        "<a class=\"b\" href=\"/mir\">Диафильмы на карте мира</a>" +
        "<a class=\"b\" href=\"/ozvuchka\">Озвучьте диафильм своим голосом</a>" +
        "<a class=\"b\" href=\"https://t.me/+ExampleChannelInvite\">Наш канал в Telegram</a></div>"
    val css = ".strip{display:flex;gap:12px;overflow-x:auto;height:190px}" +
        ".b{flex:0 0 80%;border-radius:16px;padding:16px;background:#f0a040;color:#222;font:bold 20px sans-serif;text-decoration:none}"
    return BannerFeed(html, css)
}
