package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/** Таблица происхождения: места оформления и диски, вышедшие под ними. */
@Serializable
data class FilmOriginIndex(
    val places: List<FilmOriginPlace> = emptyList(),
)
