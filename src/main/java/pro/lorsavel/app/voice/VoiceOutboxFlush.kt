/*
 * Flushes the film's queued voice items through the outbox, then refreshes the pending count, with
 * the busy flag raised during the work.
 */
package pro.lorsavel.app.voice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Film

internal suspend fun flushVoiceOutbox(
    film: Film,
    busy: MutableState<Boolean>,
    pendingCount: MutableIntState,
) {
    busy.value = true
    VoiceOutbox.flush(film.id)
    // The count is re-read after flushing, so it reflects whatever the outbox still holds.
    pendingCount.intValue = VoiceOutbox.pending(film.id).size
    busy.value = false
}
