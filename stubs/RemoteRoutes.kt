/*
 * Stand-in for the app's backend, for tests and local runs: the TV remote channel. A TV registers
 * a room and gets a pairing code; a phone sends keys, text, sat, volume and font to the room of
 * that code; commands are numbered in order (seq). The TV's poll answers at once when it asks
 * from -1 (only the seq), when newer commands wait or when it is ahead of the room; otherwise it
 * is held until a command comes or the hold time passes (system property stub.remote.hold.ms,
 * 25 s by default). The TV's last state is kept for the phone's status.
 */
package stubs

import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RemoteRoom(val room: String, val code: String) {
    var seq = 0
    /** Commands as the poll gives them ({seq, k, t, s, v, f}), oldest first. */
    val cmds = ArrayList<JsonObject>()
    /** The TV's last state ({vol, sat, br, font}). */
    var state = JsonObject(emptyMap())
    /** When the TV last polled (ms) and the after it asked from. */
    var lastPoll = 0L
    var lastAfter = -1
}

private val roomsOf = WeakHashMap<StubState, LinkedHashMap<String, RemoteRoom>>()

/** The rooms of this state, by room id. */
val StubState.remoteRooms: LinkedHashMap<String, RemoteRoom>
    get() = synchronized(roomsOf) { roomsOf.getOrPut(this) { LinkedHashMap() } }

private fun holdMs(): Long = System.getProperty("stub.remote.hold.ms")?.toLongOrNull() ?: 25_000

private val ok = buildJsonObject { put("ok", true) }

fun Router.remoteRoutes(state: StubState) {
    val rooms = state.remoteRooms
    val lock = state as Object
    fun byCode(code: String?) = rooms.values.lastOrNull { code != null && it.code == code }

    post("api/remote/tv/register") {
        var code: String
        do { code = (1000..9999).random().toString() } while (byCode(code) != null)
        val room = RemoteRoom(UUID.randomUUID().toString(), code)
        rooms[room.room] = room
        Reply.json(buildJsonObject { put("room", room.room); put("code", room.code) })
    }

    get("api/remote/tv/poll") { c ->
        val room = rooms[c.query("room")] ?: throw HttpError(404, "Комната не найдена")
        val after = c.intQuery("after", -1)
        room.lastPoll = System.currentTimeMillis()
        room.lastAfter = after
        if (after >= 0 && after == room.seq) {
            // wait() gives up the state's lock while it waits, so sends get through.
            val end = System.currentTimeMillis() + holdMs()
            while (room.seq == after && rooms[room.room] === room) {
                val left = end - System.currentTimeMillis()
                if (left <= 0) break
                lock.wait(left)
            }
            room.lastPoll = System.currentTimeMillis()
        }
        val fresh = if (after < 0) emptyList() else room.cmds.filter { (it["seq"] as JsonPrimitive).content.toInt() > after }
        Reply.json(buildJsonObject { put("seq", room.seq); put("cmds", JsonArray(fresh)) })
    }

    post("api/remote/tv/state") { c ->
        val body = c.json()
        val room = rooms[(body["room"] as? JsonPrimitive)?.content] ?: throw HttpError(404, "Комната не найдена")
        room.state = JsonObject(body.filterKeys { it in setOf("vol", "sat", "br", "font") })
        Reply.json(ok)
    }

    post("api/remote/send") { c ->
        val body = c.json()
        val code = (body["code"] as? JsonPrimitive)?.content
        val room = byCode(code) ?: throw HttpError(404, "Телевизор с таким кодом не найден")
        room.seq++
        room.cmds += buildJsonObject {
            put("seq", room.seq)
            for ((from, to) in listOf("key" to "k", "text" to "t", "sat" to "s", "vol" to "v", "font" to "f")) {
                body[from]?.takeIf { it !is JsonNull }?.let { put(to, it) }
            }
        }
        if (room.cmds.size > 100) room.cmds.removeAt(0)
        lock.notifyAll()
        Reply.json(ok)
    }

    get("api/remote/status") { c ->
        val room = byCode(c.query("code"))
        Reply.json(buildJsonObject {
            put("online", room != null && System.currentTimeMillis() - room.lastPoll < holdMs() + 5_000)
            put("need_code", room == null)
            put("state", room?.state ?: JsonObject(emptyMap()))
        })
    }
}
