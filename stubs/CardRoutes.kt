/*
 * Stand-in for the app's backend, for tests and local runs: the film card's routes — typo reports,
 * buying a film (from the balance, else an unpaid pay link to a page that never confirms), the
 * voice-over preference and the saved friends' voices (the voice-over status is in
 * VoiceStudioRoutes). Shapes follow the app's DTOs (TextReportBody, PurchaseResponse, RemoteOk,
 * VoiceSavedResponse).
 */
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** A typo report as the server keeps it. */
data class TextReport(val userId: Long?, val filmId: String, val message: String, val frame: Int?)

fun Router.cardRoutes(state: StubState) {
    post("api/report_text") { c ->
        val body = c.json()
        val film = state.film((body["film_hash"] as? JsonPrimitive)?.contentOrNull.orEmpty())
        val message = (body["message"] as? JsonPrimitive)?.contentOrNull.orEmpty().trim()
        if (message.isEmpty()) throw HttpError(400, "Напишите, что не так")
        state.reports += TextReport(c.user?.id, film.id, message, (body["frame"] as? JsonPrimitive)?.intOrNull)
        Reply.json(buildJsonObject { put("ok", true) })
    }

    post("api/purchase/{hash}", Auth.REQUIRED) { c ->
        val film = state.film(c.param("hash"))
        val user = c.requireUser()
        if (film.restricted) throw HttpError(403, SUB_ONLY)
        val price = if (film.salePrice > 0) film.salePrice else film.price.toDouble()
        Reply.json(buildJsonObject {
            when {
                state.access(user, film) -> { put("ok", true); put("already", true) }
                user.balance >= price -> {
                    user.balance -= price
                    user.purchased += film.id
                    user.purchased += film.bundle
                    put("ok", true)
                }
                else -> {
                    // Payments never confirm here: the link leads to a page that says so.
                    val link = "http://${c.headers.getFirst("Host")}/pay/${film.id}"
                    put("ok", false); put("need_topup", true); put("prodamus_url", link); put("short_url", link)
                }
            }
        })
    }

    get("pay/{id}", Auth.IGNORE) {
        Reply(200, "<html><body><p>Оплата здесь невозможна: это тестовый сервер.</p></body></html>".toByteArray(), "text/html; charset=utf-8")
    }

    put("api/voice-pref/{hash}", Auth.REQUIRED) { c ->
        val film = state.film(c.param("hash"))
        val choice = c.query("choice")?.trim().orEmpty()
        if (choice.isEmpty()) throw HttpError(400, "Не указан выбор озвучки")
        c.requireUser().voicePrefs[film.id] = choice
        Reply.json(buildJsonObject { put("ok", true) })
    }

    get("api/voice-saved", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        Reply.json(buildJsonObject {
            put("items", JsonArray(user.savedShares.mapNotNull { state.shares[it] }.map { s ->
                buildJsonObject { put("token", s.token); put("film_hash", s.filmId); put("author", s.name); put("revoked", s.revoked) }
            }))
            putJsonObject("prefs") { user.voicePrefs.forEach { (k, v) -> put(k, v) } }
        })
    }
}
