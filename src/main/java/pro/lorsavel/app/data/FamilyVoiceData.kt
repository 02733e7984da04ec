package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Данные семейной озвучки фильма: тайминги и ссылка на аудио.
 */
@Serializable
data class FamilyVoiceData(
    @SerialName("film_hash")  val filmHash: String = "",
    val author: String = "",
    val edition: String = "",
    val duration: Double = 0.0,
    @SerialName("updated_at") val updatedAt: Long = 0L,
    val timings: List<VoiceTiming> = emptyList(),
    @SerialName("audio_url")  val audioUrl: String = ""
)
