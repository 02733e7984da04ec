/*
 * Stand-in for the app's backend, for tests and local runs: what the app's Offline store reads —
 * the films the user voiced (VoiceMine), the films' revisions (RevsResponse) and the video files
 * (api/voice-saved, which Offline reads too, is in CardRoutes). A video file is a minimal valid
 * MP4 (ftyp + a movie header, no tracks): enough to store and open, nothing to play. Like images,
 * video files are served without a session.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

fun Router.offlineRoutes(state: StubState) {
    get("api/voiceover-mine", Auth.REQUIRED) { c ->
        Reply.json(buildJsonObject { put("hashes", strings(c.requireUser().voiced.toList())) })
    }

    // rev follows the pictures, trev the texts, mrev the video of a film.
    get("api/films/revs") { c ->
        val hashes = c.query("hashes")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        if (hashes.isNullOrEmpty()) throw HttpError(400, "Нужен параметр hashes")
        Reply.json(buildJsonObject {
            putJsonObject("revs") {
                hashes.mapNotNull { state.films[it] }.forEach { f ->
                    putJsonObject(f.id) {
                        put("rev", crc(f.cover, f.coverStrip, *f.frames.map { it.image + "|" + it.imageFull }.toTypedArray()))
                        put("trev", crc(*f.frames.map { it.texts.toString() }.toTypedArray()))
                        put("mrev", crc(f.videoUrl))
                    }
                }
            }
        })
    }

    get("video/*", Auth.IGNORE) { c ->
        val path = "/" + c.path
        if (state.films.values.none { it.videoUrl == path }) throw HttpError(404, "not found")
        Reply(200, Mp4.bytes, "video/mp4")
    }
}

private fun crc(vararg parts: String): String =
    CRC32().apply { parts.forEach { update(it.toByteArray()); update(0) } }.value.toString(16)

private object Mp4 {
    private fun box(type: String, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + payload.size).putInt(8 + payload.size).put(type.toByteArray()).put(payload).array()

    val bytes: ByteArray = run {
        val ftyp = box("ftyp", "isom".toByteArray() + ByteBuffer.allocate(4).putInt(0x200).array() + "isomiso2mp41".toByteArray())
        val mvhd = ByteBuffer.allocate(100).apply {
            putInt(0); putInt(0); putInt(0); putInt(1000); putInt(0) // version/flags, times, timescale, duration
            putInt(0x00010000); putShort(0x0100); put(ByteArray(10)) // rate, volume, reserved
            intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach { putInt(it) } // matrix
            put(ByteArray(24)); putInt(1) // pre_defined, next track id
        }.array()
        ByteArrayOutputStream().apply { write(ftyp); write(box("moov", box("mvhd", mvhd))) }.toByteArray()
    }
}
