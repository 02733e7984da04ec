/*
 * Searches for the item's film by its hash, taking one result, and hands that film to the
 * callback.
 */
package pro.lorsavel.app.cabinet

import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.VoiceMineItem

/** Look up the film of a voice item by its hash and open it. */
internal suspend fun openVoiceMineFilm(item: VoiceMineItem, onOpenFilm: (Film) -> Unit) {
    runCatching {
        // A failed request or an empty list leaves onOpenFilm uncalled.
        Api.service.films(limit = 1, hashes = item.filmHash).films
    }.getOrNull()?.firstOrNull()?.let(onOpenFilm)
}
