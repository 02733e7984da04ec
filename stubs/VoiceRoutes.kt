/*
 * Stand-in for the app's backend, for tests and local runs: voice-over routes. For now only a
 * shared voice-over is looked up (the app's VoiceShareData); shares are made by a later issue and
 * kept in StubState.shares, where a revoked one answers 410.
 */
package stubs

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.putJsonArray

fun Router.voiceRoutes(state: StubState) {
    get("api/voice-share/{token}") { c ->
        val share = state.shares[c.param("token")] ?: throw HttpError(404, "Озвучка не найдена")
        if (share.revoked) throw HttpError(410, "Автор отозвал эту озвучку")
        val film = state.films[share.filmId]
        Reply.json(buildJsonObject {
            put("token", share.token)
            put("film_hash", share.filmId)
            put("title", film?.title ?: "")
            put("author", share.name)
            put("audio_url", "")
            put("duration", 0.0)
            putJsonObject("timings") { putJsonArray("basic") {}; putJsonArray("hd") {} }
            put("updated_at", share.created)
            put("own", c.user?.id == share.userId)
            put("saved", c.user != null && share.token in c.user.savedShares)
            put("url", "")
        })
    }
}
