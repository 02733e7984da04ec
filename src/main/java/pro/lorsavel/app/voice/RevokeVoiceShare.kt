/*
 * Revokes a film's voice-over share link through the API and reports the result through the
 * caller's callbacks and Compose state.
 */
package pro.lorsavel.app.voice

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.VoiceShareInfo

internal suspend fun revokeVoiceShare(film: Film, onChanged: (VoiceShareInfo?) -> Unit, ctx: Context, onDismiss: () -> Unit, errState: MutableState<String>, busyState: MutableState<Boolean>) {
    // Any exception from the call is caught; on failure the parsed error message goes into
    // errState and busyState is reset to false.
    runCatching { Api.service.voiceShareRevoke(film.id) }
        .onSuccess {
            // Passing null tells the caller the film no longer has share info.
            onChanged(null)
            Toast.makeText(ctx, "Ссылка отозвана — по ней озвучка больше не открывается", Toast.LENGTH_LONG).show()
            onDismiss()
        }
        .onFailure { e -> errState.value = parseFail(e).message; busyState.value = false }
}
