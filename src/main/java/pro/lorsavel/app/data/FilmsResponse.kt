package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/** Список фильмов и их общее количество. */
@Serializable
data class FilmsResponse(
    val films: List<Film> = emptyList(),
    val total: Int = 0,
)
