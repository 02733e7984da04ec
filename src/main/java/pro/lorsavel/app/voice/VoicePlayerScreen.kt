// placeholder: replaced by branch issue10b
package pro.lorsavel.app.voice

import androidx.compose.runtime.Composable
import pro.lorsavel.app.data.Film

@Composable
fun VoicePlayerScreen(film: Film, mode: String, onClose: () -> Unit) {}
