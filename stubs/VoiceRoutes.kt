/*
 * Stand-in for the app's backend, for tests and local runs: voice-over routes. A shared voice-over
 * is looked up (the app's VoiceShareData) from StubState.shares, where a revoked one answers 410, and
 * a finished voice-over's audio (StubState.voiceovers) is served at api/voiceover-audio/{uid}/{hash}.
 */
package stubs

import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

fun Router.voiceRoutes(state: StubState) {
    get("api/voice-share/{token}") { c ->
        val share = state.shares[c.param("token")] ?: throw HttpError(404, "Озвучка не найдена")
        if (share.revoked) throw HttpError(410, "Автор отозвал эту озвучку")
        val film = state.films[share.filmId]
        val vo = state.voiceovers[share.userId to share.filmId]
        val timings = buildJsonArray {
            vo?.timings?.forEach { (idx, start, end) -> addJsonObject { put("idx", idx); put("start", start); put("end", end) } }
        }
        Reply.json(buildJsonObject {
            put("token", share.token)
            put("film_hash", share.filmId)
            put("title", film?.title ?: "")
            put("author", share.name)
            put("audio_url", if (vo?.audio != null) audioPath(vo) else "")
            put("duration", vo?.duration ?: 0.0)
            putJsonObject("timings") { put("basic", timings); put("hd", timings) }
            put("updated_at", vo?.updatedAt ?: share.created)
            put("own", c.user?.id == share.userId)
            put("saved", c.user != null && share.token in c.user.savedShares)
            put("url", "")
        })
    }

    get("api/voiceover-audio/{uid}/{hash}") { c ->
        val vo = state.voiceovers[c.param("uid").toLong() to c.param("hash")] ?: throw HttpError(404, "Озвучка не найдена")
        Reply(200, vo.audio ?: throw HttpError(404, "Озвучка не собрана"), "audio/mp4")
    }
}

/** Where a finished voice-over's audio is served (relative, as the app prefixes it with its host). */
fun audioPath(vo: VoiceOver): String = "api/voiceover-audio/${vo.userId}/${vo.filmId}"
