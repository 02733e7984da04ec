/*
 * Stand-in for the app's backend, for tests and local runs: voice-over routes. A shared voice-over
 * is looked up (the app's VoiceShareData) from StubState.shares, where a revoked one answers 410, and
 * a finished voice-over's audio (StubState.voiceovers) is served at api/voiceover-audio/{uid}/{hash}.
 * A listener saves a share to favourites (User.savedShares) or reports it (voiceReports); the cabinet
 * lists the user's finished voice-overs (api/voice/mine), and a family member's one is read through
 * api/voiceover-family/{hash}/{uid}.
 */
package stubs

import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.WeakHashMap

/** A complaint about a shared voice-over. */
class VoiceReport(val token: String, val userId: Long?, val reason: String)

private val reportStores = WeakHashMap<StubState, ArrayList<VoiceReport>>()
/** Complaints about shared voice-overs, oldest first; access under synchronized(state). */
val StubState.voiceReports: ArrayList<VoiceReport> get() = synchronized(reportStores) { reportStores.getOrPut(this) { ArrayList() } }

private fun StubState.liveShare(token: String): VoiceShare {
    val share = shares[token] ?: throw HttpError(404, "Озвучка не найдена")
    if (share.revoked) throw HttpError(410, "Автор отозвал эту озвучку")
    return share
}

fun Router.voiceRoutes(state: StubState) {
    get("api/voice-share/{token}") { c ->
        val share = state.liveShare(c.param("token"))
        val film = state.films[share.filmId]
        val vo = state.voiceovers[share.userId to share.filmId]
        val timings = timingsJson(vo)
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

    post("api/voice-share/{token}/save", Auth.REQUIRED) { c ->
        c.requireUser().savedShares += state.liveShare(c.param("token")).token
        Reply.json(buildJsonObject { put("ok", true) })
    }

    delete("api/voice-share/{token}/save", Auth.REQUIRED) { c ->
        c.requireUser().savedShares -= c.param("token")
        Reply.json(buildJsonObject { put("ok", true) })
    }

    post("api/voice-share/{token}/report") { c ->
        val share = state.liveShare(c.param("token"))
        state.voiceReports += VoiceReport(share.token, c.user?.id, c.query("reason").orEmpty())
        Reply.json(buildJsonObject { put("ok", true) })
    }

    // The quota is left at its defaults here: api/voice/slots answers it.
    get("api/voice/mine", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        val mine = state.voiceovers.values.filter { it.userId == user.id && it.audio != null }
        Reply.json(buildJsonObject {
            put("items", buildJsonArray {
                mine.forEach { vo -> addJsonObject {
                    put("film_hash", vo.filmId); put("title", state.films[vo.filmId]?.title ?: "")
                    put("source", state.voiceStudio.charged[user.id]?.get(vo.filmId)?.substringBefore(':') ?: "free")
                    put("versions", 1 + (state.voiceStudio.versions[user.id to vo.filmId]?.size ?: 0))
                } }
            })
            put("quota", state.voiceQuota(user))
        })
    }

    // Another member's voice-over of the film, for members of one family only.
    get("api/voiceover-family/{hash}/{uid}", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        val uid = c.param("uid").toLongOrNull() ?: throw HttpError(404, "Озвучка не найдена")
        val family = state.cabinet.families.values.firstOrNull { user.id == it.ownerId || user.id in it.members }
        if (family == null || (uid != family.ownerId && uid !in family.members)) throw HttpError(403, "Озвучка не из вашей семьи")
        val vo = state.voiceovers[uid to c.param("hash")]?.takeIf { it.audio != null } ?: throw HttpError(404, "Озвучка не найдена")
        Reply.json(buildJsonObject {
            put("film_hash", vo.filmId)
            put("author", state.users[uid]?.email ?: "")
            put("duration", vo.duration)
            put("updated_at", vo.updatedAt)
            put("timings", timingsJson(vo))
            put("audio_url", audioPath(vo))
        })
    }

    get("api/voiceover-audio/{uid}/{hash}") { c ->
        val vo = state.voiceovers[c.param("uid").toLong() to c.param("hash")] ?: throw HttpError(404, "Озвучка не найдена")
        Reply(200, vo.audio ?: throw HttpError(404, "Озвучка не собрана"), "audio/mp4")
    }
}

/** Where a finished voice-over's audio is served (a path from the root, as the app's coverUrl prefixes it with its host). */
fun audioPath(vo: VoiceOver): String = "/api/voiceover-audio/${vo.userId}/${vo.filmId}"

/** The timings of a finished voice-over as the app reads them ([{idx, start, end}]). */
private fun timingsJson(vo: VoiceOver?) = buildJsonArray {
    vo?.timings?.forEach { (idx, start, end) -> addJsonObject { put("idx", idx); put("start", start); put("end", end) } }
}
