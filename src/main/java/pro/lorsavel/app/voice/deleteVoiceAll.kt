/*
 * Deletes all of a film's voice recordings on the server. On success it releases the recorder,
 * shows a toast and closes; on failure it restores the controls and stores the parsed error.
 */
package pro.lorsavel.app.voice

import android.content.Context
import android.widget.Toast
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film

/** Удаляет все записи голоса для фильма. */
internal suspend fun deleteVoiceAll(
    film: Film,
    recorder: Recorder,
    context: Context,
    onClose: () -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    fail: androidx.compose.runtime.MutableState<VoiceFail?>,
) {
    runCatching { Api.service.voiceDeleteAll(film.id).also { if (!it.isSuccessful) throw retrofit2.HttpException(it) } }.onSuccess {
        recorder.release()
        Toast.makeText(context, "Запись удалена", Toast.LENGTH_SHORT).show()
        onClose()
    }
        .onFailure {
            // Only a failure clears busy; on success it stays set while the screen closes.
            busy.value = false
            fail.value = parseFail(it)
        }
}
