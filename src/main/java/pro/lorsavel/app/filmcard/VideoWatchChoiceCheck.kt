/*
 * Variant of WatchChoiceCheck where videoOk is a third reason to open the choice dialog. It uses
 * the same lookup for the own-voice flag.
 */
package pro.lorsavel.app.filmcard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.Frame
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.VoiceSavedItem

// При необходимости догружаем наличие своей озвучки; если выбирать не из чего —
// сразу запускаем просмотр, иначе открываем окно выбора.
class VideoWatchChoiceCheck(
    private val film: Film,
    private val videoOk: Boolean,
    private val onWatch: (Int, List<Frame>, String, String) -> Unit,
    private val hasVoice: MutableState<Boolean>,
    private val friendVoices: MutableState<List<VoiceSavedItem>>,
    private val watchChoiceOpen: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!hasVoice.value) {
            // Local voice means yes, offline means no with no request, and any network failure
            // falls back to no.
            hasVoice.value = when {
                Offline.hasVoice(film.id) -> true
                !Offline.online() -> false
                else -> runCatching { Api.service.voiceStatus(film.id).has }.getOrDefault(false)
            }
        }
        // Both states are read after the lookup, so the branch sees the value that was just
        // written.
        val hv = hasVoice.value
        val fv = friendVoices.value
        // For example, videoOk true with no voices still opens the dialog. Only when all three are
        // false does playback start with onWatch(0, emptyList(), "", "").
        if (videoOk || hv || fv.isNotEmpty()) watchChoiceOpen.value = true
        else onWatch(0, emptyList(), "", "")
    }
}
