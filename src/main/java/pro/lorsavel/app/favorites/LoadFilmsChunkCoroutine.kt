/*
 * Fetches one batch of films by their ids joined with commas; any request failure yields an empty
 * list instead.
 */
package pro.lorsavel.app.favorites

import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film

/** Загружает один чанк фильмов через /films?hashes=... */
internal suspend fun loadFilms(ids: List<String>) =
    runCatching {
        Api.service.films(
            hashes = ids.joinToString(","),
            limit = 100
        ).films
    }.getOrElse { emptyList() }
