/*
 * The voice screens' entry point, shown by MainActivity while voiceScreen is set: "record" opens the
 * studio, every other mode (own, family, share:<token>) the player.
 */
package pro.lorsavel.app.voice

import androidx.compose.runtime.Composable
import pro.lorsavel.app.data.Film

@Composable
fun VoiceScreen(film: Film, mode: String, onClose: () -> Unit, onOpenPlus: () -> Unit, onFinished: () -> Unit = {}) {
    if (mode == "record") VoiceStudio(film, onClose, onOpenPlus)
    else VoicePlayerScreen(film = film, mode = mode, onClose = onClose, onFinished = onFinished)
}
