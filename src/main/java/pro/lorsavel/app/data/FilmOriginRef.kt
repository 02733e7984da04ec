package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/** Ссылка на диск из таблицы происхождения. */
@Serializable
data class FilmOriginRef(
    val id: String,
)
