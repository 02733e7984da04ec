/*
 * The favorites snapshot kept in fav_cache.json: shown at once on the next start, before the
 * server answers, and kept when the server cannot be reached.
 */
package pro.lorsavel.app.favorites

import kotlinx.serialization.Serializable
import pro.lorsavel.app.data.Film

@Serializable
data class FavCache(
    val films: List<Film> = emptyList(),
    val voiced: List<Film> = emptyList(),
    val purchased: List<String> = emptyList(),
    val favIds: List<String> = emptyList(),
)
