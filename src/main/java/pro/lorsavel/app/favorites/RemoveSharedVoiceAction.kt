/*
 * Removes a saved shared voice-over. It first asks the server, in a coroutine, to unsave its
 * token. Only on success does it drop the item from offline storage and from the friends list
 * state, and then show a toast.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.VoiceSavedItem

internal class RemoveSharedVoiceAction(private val rmScope: CoroutineScope,
    private val sv: VoiceSavedItem,
    private val context: Context,
    private val friends: MutableState<List<Triple<Film, VoiceSavedItem, Unit>>>) : () -> Unit {
    override fun invoke() {

        // Failures of the unsave request are ignored silently
        rmScope.launch {
            runCatching { Api.service.voiceShareUnsave(sv.token) }
                .onSuccess {
                    Offline.removeFriend(sv.token)
                    // Every entry with this token is dropped. Assigning a new list, rather than
                    // mutating the old one, notifies readers of the state.
                    friends.value = friends.value.filterNot { it.second.token == sv.token }
                    Toast.makeText(context, "Озвучка убрана из избранного", Toast.LENGTH_SHORT).show()
                }
        }
    }
}
