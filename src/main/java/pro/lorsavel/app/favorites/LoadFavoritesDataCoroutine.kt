/*
 * Starts the voice-hash and user requests concurrently in the caller's scope, then returns both
 * results as a pair.
 */
package pro.lorsavel.app.favorites

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import pro.lorsavel.app.data.MeResponse

/** Параллельно загружает хэши озвучек пользователя и данные пользователя. */
internal suspend fun CoroutineScope.loadFavoritesData(): Pair<List<String>, MeResponse?> {
    val vh   = async { loadVoiceHashes() }
    val user = async { loadUser() }
    // A failed user request throws from this await.
    return Pair(vh.await(), user.await())
}
