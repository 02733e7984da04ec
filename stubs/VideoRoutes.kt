/*
 * Stand-in for the app's backend, for tests and local runs: what the video player asks — the films
 * to offer when a video ends (films with a video, the same genre first, with the caller's access
 * flags) and the player's error reports, kept in state.clientErrors. The video files themselves
 * are served by OfflineRoutes.
 */
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun Router.videoRoutes(state: StubState) {
    get("api/films/{hash}/related_video") { c ->
        val film = state.film(c.param("hash"))
        val limit = c.intQuery("limit", 9).coerceIn(0, 100)
        val others = state.films.values.filter { it.id != film.id && it.videoUrl.isNotBlank() }
        val related = others.filter { it.genre == film.genre } + others.filter { it.genre != film.genre }
        Reply.json(buildJsonObject { put("films", JsonArray(related.take(limit).map { filmJson(state, it, c.user) })) })
    }

    post("api/client-error") { c ->
        state.clientErrors += c.json()
        Reply.json(buildJsonObject { put("ok", true) })
    }
}
