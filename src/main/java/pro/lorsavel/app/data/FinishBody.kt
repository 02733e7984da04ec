package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело запроса завершения с необязательными идентификаторами трека;
 * незаполненные поля остаются null.
 */
@Serializable
data class FinishBody(
    @SerialName("music_id") val musicId: Int? = null,
    @SerialName("my_music_id") val myMusicId: Int? = null,
)
