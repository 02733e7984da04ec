/*
 * On disposal, clears the shared offline viewing marker, but only while it still points at this
 * film.
 */
package pro.lorsavel.app.voice

import androidx.compose.runtime.DisposableEffectResult
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.Offline

internal class VoiceFilmViewingEffect(
    private val film: Film,
) : DisposableEffectResult {
    override fun dispose() {
        if (Offline.viewing == film.id) Offline.viewing = null
    }
}
