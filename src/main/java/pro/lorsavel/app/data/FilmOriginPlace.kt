package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Место происхождения; в сериализованной форме поля носят короткие ключи. */
@Serializable
data class FilmOriginPlace(
    @SerialName("n") val name: String = "",
    @SerialName("f") val films: List<FilmOriginRef> = emptyList(),
)
