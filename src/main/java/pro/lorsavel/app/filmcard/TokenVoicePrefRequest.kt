/*
 * Stores the given token as the film's voice preference. Request failures are caught by
 * runCatching and silently dropped.
 */
package pro.lorsavel.app.filmcard

import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film

class TokenVoicePrefRequest(
    private val film: Film,
    private val token: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { runCatching { Api.service.voicePref(film.id, token) } }
}
