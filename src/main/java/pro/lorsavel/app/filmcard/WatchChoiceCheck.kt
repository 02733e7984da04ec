/*
 * Suspend action run before watching. It makes sure the own-voice flag is loaded, then either
 * starts playback directly or opens the watch choice dialog.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.Frame
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.VoiceSavedItem

class WatchChoiceCheck(
    private val film: Film,
    private val onWatch: (Int, List<Frame>, String, String) -> Unit,
    private val hasVoice: MutableState<Boolean>,
    private val friendVoices: MutableState<List<VoiceSavedItem>>,
    private val watchChoiceOpen: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only a false flag triggers the lookup, so once it is true the network is not asked
        // again.
        if (!hasVoice.value) {
            // Checks run cheapest first: a locally stored voice means yes, being offline means no
            // without a request, and a failed request counts as no.
            hasVoice.value = when {
                Offline.hasVoice(film.id) -> true
                !Offline.online() -> false
                else -> runCatching { Api.service.voiceStatus(film.id).has }.getOrDefault(false)
            }
        }
        // With no voices to pick from, playback starts with index 0, no frames and empty strings.
        if (!hasVoice.value && friendVoices.value.isEmpty()) onWatch(0, emptyList(), "", "") else watchChoiceOpen.value = true
    }
}
