/*
 * Opens a saved shared voice-over for its film by token, unless the item is revoked.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import android.widget.Toast
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.VoiceSavedItem

internal class SharedVoiceAction(private val sv: VoiceSavedItem,private val context: Context,
    private val onOpenSharedVoice: (Film, String) -> Unit,
    private val f: Film) : () -> Unit {
    override fun invoke() {

        // A revoked item shows a short toast and never reaches the callback.
        if (sv.revoked) {
            Toast.makeText(context, "Автор отозвал эту озвучку", Toast.LENGTH_SHORT).show()
            return
        }
        onOpenSharedVoice(f, sv.token)
    }
}
