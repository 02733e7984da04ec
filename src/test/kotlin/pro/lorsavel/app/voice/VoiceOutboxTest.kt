package pro.lorsavel.app.voice

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.Stub
import pro.lorsavel.app.waitFor
import java.io.File

/** The clip queue's rules against the stub: kept while the server is down, sent in order, hopeless ones dropped. */
@RunWith(AndroidJUnit4::class)
class VoiceOutboxTest {
    init { Stub.server }

    private val state = Stub.server.state
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun clip(seconds: Double) = File.createTempFile("clip", ".m4a", ctx.cacheDir).apply { writeBytes(m4a(seconds)) }

    private fun enqueue(film: String, n: Int, seconds: Double) {
        VoiceOutbox.enqueue(film, n, "none", 0, "append", 100, clip(seconds))!!
        Thread.sleep(2) // entries are ordered by the time they were queued
    }

    /** Flushes until the film's queue is empty (the app's own start-up flush may hold the queue a moment). */
    private fun sendAll(film: String) = waitFor { runBlocking { VoiceOutbox.flush(film) }; VoiceOutbox.pending(film).isEmpty() }

    @Test fun clipsWaitWhileTheServerIsDownAndThenGoInOrder() {
        val film = "c07889219f"
        Stub.server.unavailable = true
        try {
            enqueue(film, 1, 1.0); enqueue(film, 1, 2.0); enqueue(film, 2, 3.0)
            assertEquals(0, runBlocking { VoiceOutbox.flush(film) })
            assertEquals(3, VoiceOutbox.pending(film).size)
        } finally { Stub.server.unavailable = false }

        sendAll(film)
        val vo = synchronized(state) { state.voiceovers.values.single { it.filmId == film } }
        synchronized(state) {
            assertEquals(listOf(1.0, 2.0), vo.frames.getValue(1).map { it.duration })
            assertEquals(listOf(3.0), vo.frames.getValue(2).map { it.duration })
        }
    }

    @Test fun aClipTheServerRefusesForGoodIsDroppedAndTheNextOneStillGoes() {
        val film = "e363b5f112"
        enqueue(film, 99, 1.0) // no such frame: 404
        enqueue(film, 1, 1.0)
        sendAll(film)
        assertEquals(setOf(1), synchronized(state) { state.voiceovers.values.single { it.filmId == film }.frames.keys })
    }
}
