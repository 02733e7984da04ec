/*
 * Toggles whether a shared voice-over is saved to favourites. It calls the unsave or save endpoint
 * according to the current savedFlag. Only after success does it flip the flag, update the offline
 * copy and show a toast.
 */
package pro.lorsavel.app.voice

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.VoiceShareData

/**
 * Корутина сохранения/удаления озвучки в избранное.
 */
internal class VoiceSaveToggle(
    private val shareToken: String,
    private val savedFlag: MutableState<Boolean>,
    private val context: Context,
    private val shareData: MutableState<VoiceShareData?>,
) {
    suspend fun toggle(scope: CoroutineScope) {
        runCatching {
            if (savedFlag.value) Api.service.voiceShareUnsave(shareToken)
            else Api.service.voiceShareSave(shareToken)
        }.onSuccess {
            // The flag flips only on success, so a failed call leaves both it and the offline copy
            // unchanged.
            savedFlag.value = !savedFlag.value
            if (savedFlag.value) {
                val sd = shareData.value
                // Without loaded shareData nothing is stored offline, though the flag still
                // becomes saved.
                if (sd != null) Offline.saveFriendInBackground(sd)
            } else {
                Offline.removeFriend(shareToken)
            }
            Toast.makeText(context, if (savedFlag.value) "Озвучка сохранена в избранное" else "Убрано из избранного", Toast.LENGTH_SHORT).show()
        }.onFailure { e ->
            Toast.makeText(context, parseFail(e).message, Toast.LENGTH_LONG).show()
        }
    }
}
