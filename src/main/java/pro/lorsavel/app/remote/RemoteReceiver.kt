/*
 * Pairs the TV with a phone remote through the server and turns polled commands into callbacks.
 * run registers a room, publishes its pairing code, then polls for commands, while pushState
 * reports the TV's state back to that room. Any failure restarts the whole registration, so the
 * room and code can change.
 */
package pro.lorsavel.app.remote

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.RemoteStateIn

/** TV side of the phone remote. Registers a room, then long-polls the server for commands.
 *  Errors back off quietly and it keeps retrying. */
object RemoteReceiver {

    private val _code = MutableStateFlow<String?>(null)
    val code: StateFlow<String?> = _code

    /**
     * Written by run and read by pushState from other coroutines; null until the first
     * registration succeeds.
     */
    @Volatile private var room: String? = null

    /** Push the TV's live state to the remote browser page; null fields are just omitted. */
    suspend fun pushState(vol: Int?, sat: Int?, br: Int?, font: Int? = null): Boolean {
        val r = room ?: return false
        // Cancellation is rethrown so it still stops the caller; any other error reports false.
        return try { Api.service.remoteState(RemoteStateIn(r, vol, sat, br, font)); true } catch (e: CancellationException) { throw e } catch (_: Exception) { false }
    }

    /** Runs until the calling coroutine is cancelled. */
    suspend fun run(
        onKey: (String) -> Unit,
        onText: (String) -> Unit,
        onSat: (Int) -> Unit = {},
        onVol: (Int) -> Unit = {},
        onFont: (Int) -> Unit = {},
    ) {
        while (currentCoroutineContext().isActive) {
            try {
                val reg = Api.service.remoteRegister()
                _code.value = reg.code
                room = reg.room
                // The first poll uses -1 only to learn the current seq, so earlier commands are
                // never dispatched.
                var seq = Api.service.remotePoll(reg.room, -1).seq
                while (currentCoroutineContext().isActive) {
                    val resp = Api.service.remotePoll(reg.room, seq)
                    var highest = seq
                    for (c in resp.cmds) {
                        // Skips repeated or older commands: with seq 5, commands 6, 6, 4 fire only
                        // once.
                        if (c.seq > highest) {
                            highest = c.seq
                            c.k?.let(onKey)
                            c.t?.let(onText)
                            c.s?.let(onSat)
                            c.v?.let(onVol)
                            c.f?.let(onFont)
                        }
                    }
                    // With an empty batch, a server seq of 3 after local 10 is adopted. A
                    // non-empty batch keeps the highest handled seq.
                    seq = if (resp.seq != highest && resp.cmds.isEmpty()) resp.seq else highest
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                delay(4_000) // retry the whole handshake
            }
        }
    }
}
