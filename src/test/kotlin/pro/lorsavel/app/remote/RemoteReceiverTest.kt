/*
 * Runs `RemoteReceiver` on an IO coroutine against the stub and records each command it delivers
 * through the key, text and volume callbacks. The test finds the receiver's new room by comparing
 * it with the rooms that existed before. It sends commands through the API, then resets the room's
 * numbering to zero. The receiver must still deliver each command exactly once and in send order.
 */
package pro.lorsavel.app.remote

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.RemoteSend
import pro.lorsavel.app.waitFor
import stubs.RemoteRoom
import stubs.remoteRooms

/** The TV side's queue rules: commands once and in order; a room whose numbering restarts is followed. */
@RunWith(AndroidJUnit4::class)
class RemoteReceiverTest {
    init {
        Stub.server
        // A 1000 ms hold keeps each poll short, so the receiver notices changes quickly.
        System.setProperty("stub.remote.hold.ms", "1000")
    }

    @Test fun commandsComeOnceInOrderAndARestartedSeqIsFollowed() {
        val state = Stub.server.state
        // Rooms left by earlier tests in this sandbox, excluded when looking for the receiver's
        // room.
        val before = synchronized(state) { state.remoteRooms.keys.toSet() }
        val got = Collections.synchronizedList(ArrayList<String>())
        val job = CoroutineScope(Dispatchers.IO).launch {
            RemoteReceiver.run(onKey = { got += "k:$it" }, onText = { got += "t:$it" }, onVol = { got += "v:$it" })
        }
        try {
            var room: RemoteRoom? = null
            // Waits for a room created after `before` whose `lastAfter` is at least 0.
            waitFor { synchronized(state) { room = state.remoteRooms.values.firstOrNull { it.room !in before && it.lastAfter >= 0 } }; room != null }
            val r = room!!
            fun send(b: RemoteSend) = runBlocking { Api.service.remoteSend(b.copy(code = r.code)) }
            send(RemoteSend(key = "up"))
            send(RemoteSend(key = "down"))
            send(RemoteSend(text = "кот"))
            waitFor { got.size >= 3 }
            assertEquals(listOf("k:up", "k:down", "t:кот"), got.toList())

            // The room's numbering starts again (a restarted server): the TV takes the lower seq.
            synchronized(state) { r.seq = 0; r.cmds.clear(); (state as Object).notifyAll() }
            waitFor { synchronized(state) { r.lastAfter == 0 } }
            send(RemoteSend(vol = 30))
            waitFor { got.size >= 4 }
            // The sleep is longer than the 1000 ms hold, so a duplicate delivery would show up
            // before the final check.
            Thread.sleep(1500)
            assertEquals(listOf("k:up", "k:down", "t:кот", "v:30"), got.toList())
        } finally {
            // Cancels the receiver loop even when an assertion fails.
            job.cancel()
        }
    }
}
