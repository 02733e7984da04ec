/*
 * Sends "own" as the film's voice preference. runCatching swallows every failure, so the caller
 * never sees an error.
 */
package pro.lorsavel.app.filmcard

import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film

// Запоминаем выбор как предпочтение
class OwnVoicePrefRequest(private val film: Film) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { runCatching { Api.service.voicePref(film.id, "own") } }
}
