/*
 * Stand-in for the app's backend, for tests and local runs: the voice studio's routes. Clips are kept
 * per user, film and frame (StubState.voiceovers); a clip's length is read from its MP4/M4A mvhd
 * box. Finishing assembles the voice-over in frame order with timings from the clips' lengths; the
 * assembled audio is simply the clips' bytes one after another (nothing is decoded or mixed, and a
 * chosen tune is only checked, not mixed in). It also keeps versions, music uploads, share links
 * and the recording quota: 3 free films, Диафильм+ 10 a month, bought packs; a film is charged on
 * its first finish. A pack is paid from the balance or by a pay link to the pay/<id> page, which
 * never confirms. Video cannot be built here: that route answers an honest error.
 */
package stubs

import java.util.Calendar
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Studio data sits in a VoiceStudioStore, created on first use for each StubState through a weak
 * map, and the routes read and change it alongside StubState.voiceovers and shares. A film is
 * charged once, on its first finish: free if any remain, else this month's subscription allowance,
 * else a bought slot. voiceLeft, voiceQuota and canRecord all count those charged entries, so a
 * film that is recorded but never finished uses no quota. Uploads, reorders, effects and deletes
 * edit only the per-frame fragment lists; finish rebuilds timings and audio from them, and
 * versions save and restore that result.
 */
const val VOICE_FREE = 3
const val VOICE_SUB_MONTH = 10

/** A pack of recordings: kind as the app sends it, slots, price in ₽. */
class VoicePack(val kind: String, val slots: Int, val price: Int, val name: String)

val VOICE_PACKS = listOf(VoicePack("one", 1, 99, "Одна озвучка"), VoicePack("five", 5, 399, "Пять озвучек"))

class MusicUpload(val id: Int, val userId: Long, val title: String, val audio: ByteArray, val duration: Double, val state: String, val error: String)

class VoiceVersionSnap(
    val id: Long, val name: String, val frames: Map<Int, List<VoiceFragment>>,
    val timings: List<Triple<Int, Double, Double>>, val audio: ByteArray?, val updatedAt: Long = nowSeconds(),
) {
    val duration: Double get() = timings.lastOrNull()?.third ?: 0.0
}

/** What the studio routes keep beside StubState; all access under synchronized(state). */
class VoiceStudioStore {
    /** user id → film id → how the film was paid for: "free", "sub:<yyyy-MM>" or "slot". */
    val charged = HashMap<Long, LinkedHashMap<String, String>>()
    val slotsLeft = HashMap<Long, Int>()
    val slotsBought = HashMap<Long, Int>()
    /** req_id → the pay link made for it (a purchase request is answered once). */
    val packLinks = HashMap<String, String>()
    /** The music library: category (key, title) → tracks (id, title, seconds). */
    val library = listOf(
        Triple("calm", "Спокойные", listOf(Triple(1, "Колыбельная", 62.0), Triple(2, "Вечерняя сказка", 75.0))),
        Triple("fun", "Весёлые", listOf(Triple(3, "Полька", 48.0))),
    )
    val music = ArrayList<MusicUpload>()
    val versions = HashMap<Pair<Long, String>, MutableList<VoiceVersionSnap>>()
    var nextId = 1
}

private val stores = WeakHashMap<StubState, VoiceStudioStore>()
val StubState.voiceStudio: VoiceStudioStore get() = synchronized(stores) { stores.getOrPut(this) { VoiceStudioStore() } }

private fun month(): String = Calendar.getInstance().let { "%04d-%02d".format(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1) }

private val MONTHS = listOf("января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря")

/** Recordings the user may still start: free, this month's subscription ones, bought. */
fun StubState.voiceLeft(user: User): Int {
    val ch = voiceStudio.charged[user.id].orEmpty().values
    val sub = if (user.hasSub()) (VOICE_SUB_MONTH - ch.count { it == "sub:${month()}" }).coerceAtLeast(0) else 0
    return (VOICE_FREE - ch.count { it == "free" }).coerceAtLeast(0) + sub + (voiceStudio.slotsLeft[user.id] ?: 0)
}

/** The app's VoiceQuota. */
fun StubState.voiceQuota(user: User): JsonObject {
    val ch = voiceStudio.charged[user.id].orEmpty().values
    val plus = user.hasSub()
    val freeUsed = ch.count { it == "free" }
    val subUsed = ch.count { it == "sub:${month()}" }
    val next = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }
    return buildJsonObject {
        put("plus", plus)
        put("limit", VOICE_FREE + if (plus) VOICE_SUB_MONTH else 0)
        put("used", freeUsed + subUsed)
        put("left", voiceLeft(user))
        put("period", if (plus) month() else "")
        put("free_left", (VOICE_FREE - freeUsed).coerceAtLeast(0))
        put("free_total", VOICE_FREE)
        put("sub_left", if (plus) (VOICE_SUB_MONTH - subUsed).coerceAtLeast(0) else 0)
        put("sub_limit", VOICE_SUB_MONTH)
        put("slots_left", voiceStudio.slotsLeft[user.id] ?: 0)
        put("slots_bought", voiceStudio.slotsBought[user.id] ?: 0)
        put("reset_text", "1 ${MONTHS[next.get(Calendar.MONTH)]}")
        putJsonArray("products") { VOICE_PACKS.forEach { p -> addJsonObject { put("kind", p.kind); put("slots", p.slots); put("price", p.price); put("name", p.name) } } }
        put("plus_price", 390.0)
        put("unlimited", false)
    }
}

private fun StubState.canRecord(user: User?, filmId: String): Boolean =
    user != null && (filmId in voiceStudio.charged[user.id].orEmpty() || (user.id to filmId) in voiceovers || voiceLeft(user) > 0)

/** 402 with the quota, which the app reads as a VoiceFail and answers with the buy dialog. */
private fun StubState.quotaRefusal(user: User): Reply = Reply.json(buildJsonObject {
    putJsonObject("detail") {
        put("message", "Озвучки закончились"); put("code", "quota"); put("plus_url", ""); put("quota", voiceQuota(user))
    }
}, 402)

/** The length in seconds an MP4/M4A file declares in its moov/mvhd box, or null. */
fun m4aSeconds(b: ByteArray): Double? {
    fun u32(p: Int): Long = (0..3).fold(0L) { acc, i -> (acc shl 8) or (b[p + i].toLong() and 0xFF) }
    fun walk(from: Int, to: Int): Double? {
        var p = from
        while (p + 8 <= to) {
            val size = u32(p).toInt()
            if (size < 8 || p + size > to) return null
            when (String(b, p + 4, 4, Charsets.ISO_8859_1)) {
                "moov" -> return walk(p + 8, p + size)
                "mvhd" -> {
                    val v1 = b[p + 8].toInt() == 1
                    val scale = if (v1) u32(p + 28) else u32(p + 20)
                    val dur = if (v1) (u32(p + 32) shl 32) or u32(p + 36) else u32(p + 24)
                    return if (scale > 0) dur.toDouble() / scale else null
                }
            }
            p += size
        }
        return null
    }
    return walk(0, b.size)
}

/** The parts of a multipart/form-data body: name → bytes. */
private fun Call.parts(): Map<String, ByteArray> {
    val boundary = headers.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
    if (boundary.isNullOrEmpty()) throw HttpError(400, "Нужен multipart/form-data")
    val text = String(body, Charsets.ISO_8859_1)
    return text.split("--$boundary").mapNotNull { part ->
        val head = part.substringBefore("\r\n\r\n", "")
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
        name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }.toMap()
}

private fun base(c: Call) = "http://${c.headers.getFirst("Host")}/"

private fun fragmentsJson(list: List<VoiceFragment>) = JsonArray(list.map { f ->
    buildJsonObject { put("k", f.k); put("effect", f.effect); put("dur", f.duration) }
})

private fun clipPath(vo: VoiceOver, n: Int) = "api/voiceover-audio/${vo.userId}/${vo.filmId}/$n"

/** The app's VoiceClipResponse for one frame. */
private fun clipReply(vo: VoiceOver, n: Int): Reply {
    val frags = vo.frames[n].orEmpty()
    return Reply.json(buildJsonObject {
        put("ok", true); put("n", n); put("duration", frags.sumOf { it.duration })
        put("clip_url", if (frags.isEmpty()) "" else clipPath(vo, n)); put("fragments", fragmentsJson(frags))
    })
}

private fun StubState.activeShare(user: User, filmId: String) =
    shares.values.firstOrNull { it.userId == user.id && it.filmId == filmId && !it.revoked }

private fun shareJson(s: VoiceShare, c: Call) = buildJsonObject { put("token", s.token); put("url", "${base(c)}v/${s.token}"); put("name", s.name) }

private fun StubState.versionsJson(user: User, filmId: String) = JsonArray(voiceStudio.versions[user.id to filmId].orEmpty().map { v ->
    buildJsonObject { put("id", v.id); put("name", v.name); put("duration", v.duration); put("updated_at", v.updatedAt) }
})

/** The app's VoiceStatus. */
private fun StubState.voiceStatus(c: Call, film: SeedFilm): JsonObject {
    val user = c.user
    val vo = user?.let { voiceovers[it.id to film.id] }
    val recorded = vo?.frames?.filterValues { it.isNotEmpty() }.orEmpty()
    return buildJsonObject {
        put("has", vo?.audio != null)
        put("guest", user?.isGuest ?: true)
        put("recorded", JsonArray(recorded.keys.map(::JsonPrimitive)))
        put("can_record", canRecord(user, film.id))
        put("duration", vo?.duration ?: 0.0)
        put("edition", if (film.hasHd) "hd" else "basic")
        put("timings", buildJsonArray { vo?.timings?.forEach { (idx, s, e) -> addJsonObject { put("idx", idx); put("start", s); put("end", e) } } })
        put("audio_url", if (vo?.audio != null) audioPath(vo) else "")
        putJsonObject("clips") { recorded.keys.forEach { put(it.toString(), clipPath(vo!!, it)) } }
        putJsonObject("fragments") { recorded.forEach { (n, l) -> put(n.toString(), fragmentsJson(l)) } }
        put("updated_at", vo?.updatedAt ?: 0)
        if (user != null) activeShare(user, film.id)?.let { put("share", shareJson(it, c)) }
        put("archived", if (user != null) versionsJson(user, film.id) else JsonArray(emptyList()))
        if (user != null) put("quota", voiceQuota(user)) else putJsonObject("quota") {}
    }
}

fun Router.voiceStudioRoutes(state: StubState) {
    val store = state.voiceStudio
    fun own(c: Call): VoiceOver = state.voiceovers[c.requireUser().id to state.film(c.param("hash")).id] ?: throw HttpError(404, "Озвучка не найдена")
    fun frame(c: Call, vo: VoiceOver): MutableList<VoiceFragment> = vo.frames[c.param("n").toInt()] ?: throw HttpError(404, "В кадре нет записи")

    get("api/voiceover/{hash}") { c -> Reply.json(state.voiceStatus(c, state.film(c.param("hash")))) }

    post("api/voiceover/{hash}/frame/{n}", Auth.REQUIRED) { c ->
        val film = state.film(c.param("hash"))
        val user = c.requireUser()
        val n = c.param("n").toInt()
        if (film.frames.none { it.idx == n }) throw HttpError(404, "Нет такого кадра")
        if (!state.access(user, film)) throw HttpError(403, "Диафильм недоступен")
        if (!state.canRecord(user, film.id)) return@post state.quotaRefusal(user)
        val audio = c.parts()["file"] ?: throw HttpError(400, "Нет файла записи")
        val seconds = m4aSeconds(audio) ?: throw HttpError(400, "Запись не читается: нужен MP4/M4A")
        val vo = state.voiceovers.getOrPut(user.id to film.id) { VoiceOver(user.id, film.id) }
        val frags = vo.frames.getOrPut(n) { ArrayList() }
        val frag = VoiceFragment((vo.frames.values.flatten().maxOfOrNull { it.k } ?: -1) + 1, audio, seconds,
            c.query("effect") ?: "none", c.intQuery("strength", 100))
        // replace: the frame's only fragment now; append: after the others; else inserted at k.
        when (c.query("mode")) {
            "replace" -> { frags.clear(); frags += frag }
            "append" -> frags += frag
            else -> frags.add(c.intQuery("k", frags.size).coerceIn(0, frags.size), frag)
        }
        vo.updatedAt = nowSeconds()
        clipReply(vo, n)
    }

    post("api/voiceover/{hash}/frame/{n}/reorder", Auth.REQUIRED) { c ->
        val vo = own(c)
        val frags = frame(c, vo)
        val order = c.query("order").orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
        if (order.sorted() != frags.map { it.k }.sorted()) throw HttpError(400, "Порядок не совпадает с фрагментами кадра")
        val byK = frags.associateBy { it.k }
        frags.clear(); order.forEach { frags += byK.getValue(it) }
        clipReply(vo, c.param("n").toInt())
    }

    delete("api/voiceover/{hash}/frame/{n}/fragment/{k}", Auth.REQUIRED) { c ->
        val vo = own(c)
        val n = c.param("n").toInt()
        if (!frame(c, vo).removeIf { it.k == c.param("k").toInt() }) throw HttpError(404, "Фрагмент не найден")
        if (vo.frames[n].isNullOrEmpty()) vo.frames.remove(n)
        clipReply(vo, n)
    }

    post("api/voiceover/{hash}/frame/{n}/fragment/{k}/effect", Auth.REQUIRED) { c ->
        val vo = own(c)
        val f = frame(c, vo).firstOrNull { it.k == c.param("k").toInt() } ?: throw HttpError(404, "Фрагмент не найден")
        f.effect = c.query("effect") ?: "none"
        f.strength = c.intQuery("strength", 100).coerceIn(10, 100)
        clipReply(vo, c.param("n").toInt())
    }

    post("api/voiceover/{hash}/finish", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        val vo = own(c)
        if (vo.frames.values.all { it.isEmpty() }) throw HttpError(400, "Нет ни одной записи")
        val body = c.json()
        (body["music_id"] as? JsonPrimitive)?.intOrNull?.let { id ->
            if (store.library.none { cat -> cat.third.any { it.first == id } }) throw HttpError(404, "Мелодия не найдена")
        }
        (body["my_music_id"] as? JsonPrimitive)?.intOrNull?.let { id ->
            if (store.music.none { it.id == id && it.userId == user.id && it.state == "ready" }) throw HttpError(404, "Мелодия не найдена")
        }
        val charged = store.charged.getOrPut(user.id) { LinkedHashMap() }
        if (vo.filmId !in charged) {
            val ch = charged.values
            charged[vo.filmId] = when {
                ch.count { it == "free" } < VOICE_FREE -> "free"
                user.hasSub() && ch.count { it == "sub:${month()}" } < VOICE_SUB_MONTH -> "sub:${month()}"
                (store.slotsLeft[user.id] ?: 0) > 0 -> { store.slotsLeft[user.id] = store.slotsLeft.getValue(user.id) - 1; "slot" }
                else -> return@post state.quotaRefusal(user)
            }
        }
        var t = 0.0
        vo.timings = vo.frames.filterValues { it.isNotEmpty() }.map { (n, l) -> val s = t; t += l.sumOf { it.duration }; Triple(n, s, t) }
        vo.audio = vo.frames.values.flatten().fold(ByteArray(0)) { acc, f -> acc + f.audio }
        vo.updatedAt = nowSeconds()
        user.voiced += vo.filmId
        Reply.json(state.voiceStatus(c, state.film(vo.filmId)))
    }

    post("api/voiceover/{hash}/versions", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        val vo = own(c)
        if (vo.audio == null) throw HttpError(400, "Сначала завершите озвучку")
        val name = (c.json()["name"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty().ifEmpty { "Версия" }
        store.versions.getOrPut(user.id to vo.filmId) { ArrayList() } +=
            VoiceVersionSnap(store.nextId++.toLong(), name, vo.frames.mapValues { it.value.toList() }, vo.timings, vo.audio)
        Reply.json(buildJsonObject { put("archived", state.versionsJson(user, vo.filmId)) })
    }

    post("api/voiceover/{hash}/versions/{id}/activate", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        val vo = own(c)
        val v = store.versions[user.id to vo.filmId]?.firstOrNull { it.id == c.param("id").toLong() } ?: throw HttpError(404, "Версия не найдена")
        vo.frames.clear(); v.frames.forEach { (n, l) -> vo.frames[n] = l.toMutableList() }
        vo.timings = v.timings; vo.audio = v.audio; vo.updatedAt = nowSeconds()
        Reply.json(buildJsonObject { put("archived", state.versionsJson(user, vo.filmId)) })
    }

    delete("api/voiceover/{hash}/versions/{id}", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        val film = state.film(c.param("hash"))
        if (store.versions[user.id to film.id]?.removeIf { it.id == c.param("id").toLong() } != true) throw HttpError(404, "Версия не найдена")
        Reply.json(buildJsonObject { put("archived", state.versionsJson(user, film.id)) })
    }

    val noVideo: Handler = { c ->
        if (own(c).audio == null) throw HttpError(400, "Сначала завершите озвучку")
        Reply.json(buildJsonObject { put("state", "error"); put("error", "На тестовом сервере видео не собирается") })
    }
    post("api/voiceover/{hash}/video", Auth.REQUIRED, noVideo)
    get("api/voiceover/{hash}/video", Auth.REQUIRED, noVideo)

    post("api/voiceover/{hash}/share", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        val vo = own(c)
        if (vo.audio == null) throw HttpError(400, "Сначала завершите озвучку")
        val name = c.query("name")?.trim().orEmpty().ifEmpty { "Друг" }.take(40)
        val share = state.activeShare(user, vo.filmId)?.also { it.name = name }
            ?: VoiceShare(state.newToken().take(12), user.id, vo.filmId, name).also { state.shares[it.token] = it }
        Reply.json(shareJson(share, c))
    }

    delete("api/voiceover/{hash}/share", Auth.REQUIRED) { c ->
        val share = state.activeShare(c.requireUser(), state.film(c.param("hash")).id) ?: throw HttpError(404, "Ссылки нет")
        share.revoked = true
        Reply.json(buildJsonObject { put("ok", true) })
    }

    delete("api/voiceover/{hash}", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        val vo = own(c)
        state.voiceovers.remove(user.id to vo.filmId)
        store.versions.remove(user.id to vo.filmId)
        user.voiced -= vo.filmId
        state.shares.values.filter { it.userId == user.id && it.filmId == vo.filmId }.forEach { it.revoked = true }
        Reply.json(buildJsonObject { put("ok", true) })
    }

    get("api/voiceover-audio/{uid}/{hash}/{n}") { c ->
        val vo = state.voiceovers[c.param("uid").toLong() to c.param("hash")] ?: throw HttpError(404, "Озвучка не найдена")
        val frags = vo.frames[c.param("n").toInt()] ?: throw HttpError(404, "В кадре нет записи")
        Reply(200, frags.fold(ByteArray(0)) { acc, f -> acc + f.audio }, "audio/mp4")
    }

    get("api/music") {
        Reply.json(buildJsonObject {
            putJsonArray("categories") {
                store.library.forEach { (key, title, tracks) ->
                    addJsonObject {
                        put("key", key); put("title", title)
                        putJsonArray("tracks") { tracks.forEach { (id, t, d) -> addJsonObject { put("id", id); put("title", t); put("duration", d) } } }
                    }
                }
            }
        })
    }

    fun musicJson(m: MusicUpload) = buildJsonObject {
        put("id", m.id); put("title", m.title); put("duration", m.duration); put("state", m.state); put("error", m.error)
        put("url", "api/music/mine/${m.id}/file")
    }
    get("api/music/mine", Auth.REQUIRED) { c ->
        val uid = c.requireUser().id
        Reply.json(buildJsonObject { put("tracks", JsonArray(store.music.filter { it.userId == uid }.map(::musicJson))); put("max", 5) })
    }
    post("api/music/mine", Auth.REQUIRED) { c ->
        val uid = c.requireUser().id
        if (store.music.count { it.userId == uid } >= 5) throw HttpError(400, "Можно загрузить не больше 5 мелодий")
        val parts = c.parts()
        val audio = parts["file"] ?: throw HttpError(400, "Нет файла")
        val seconds = m4aSeconds(audio)
        val m = MusicUpload(store.nextId++, uid, parts["title"]?.decodeToString()?.take(60).orEmpty().ifBlank { "Моя мелодия" }, audio,
            seconds ?: 0.0, if (seconds != null) "ready" else "error", if (seconds != null) "" else "Файл не читается: нужен MP4/M4A")
        store.music += m
        Reply.json(musicJson(m))
    }
    delete("api/music/mine/{id}", Auth.REQUIRED) { c ->
        val uid = c.requireUser().id
        if (!store.music.removeIf { it.id == c.param("id").toInt() && it.userId == uid }) throw HttpError(404, "Мелодия не найдена")
        Reply.json(buildJsonObject { put("ok", true) })
    }
    get("api/music/mine/{id}/file", Auth.IGNORE) { c ->
        val m = store.music.firstOrNull { it.id == c.param("id").toIntOrNull() } ?: throw HttpError(404, "Мелодия не найдена")
        Reply(200, m.audio, "audio/mp4")
    }

    get("api/voice/slots", Auth.REQUIRED) { c -> Reply.json(state.voiceQuota(c.requireUser())) }

    post("api/voice/slots/buy", Auth.REQUIRED) { c ->
        val user = c.requireUser()
        val body = c.json()
        val pack = VOICE_PACKS.firstOrNull { it.kind == (body["pack"] as? JsonPrimitive)?.contentOrNull } ?: throw HttpError(400, "Нет такого пакета")
        val reqId = (body["req_id"] as? JsonPrimitive)?.contentOrNull.orEmpty().ifEmpty { throw HttpError(400, "Нет req_id") }
        store.packLinks[reqId]?.let { return@post Reply.json(buildJsonObject { put("ok", false); put("prodamus_url", it) }) }
        Reply.json(buildJsonObject {
            if (user.balance >= pack.price) {
                user.balance -= pack.price
                store.slotsLeft[user.id] = (store.slotsLeft[user.id] ?: 0) + pack.slots
                store.slotsBought[user.id] = (store.slotsBought[user.id] ?: 0) + pack.slots
                put("ok", true); put("quota", state.voiceQuota(user))
            } else {
                // Payments never confirm here: the link leads to a page that says so.
                val link = "${base(c)}pay/voice-$reqId".also { store.packLinks[reqId] = it }
                put("ok", false); put("prodamus_url", link)
            }
        })
    }
}
