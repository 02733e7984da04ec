/*
 * Clears Offline.viewing on disposal unless it now holds another film's hash, which is then kept.
 */
package pro.lorsavel.app.reader

import androidx.compose.runtime.DisposableEffectResult
import pro.lorsavel.app.data.Offline

internal class ViewingResetEffect(
    private val filmHash: String
) : DisposableEffectResult {
    override fun dispose() {
        // Снимаем отметку просмотра, только если она всё ещё наша.
        if (Offline.viewing == filmHash) Offline.viewing = null
    }
}
