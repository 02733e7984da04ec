/*
 * Holds the metadata for a shared voice recording: the film it belongs to, where its audio is, its
 * duration and timings, and whether it is owned or saved.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode JSON that leaves out any key;
 * the snake_case JSON keys map onto the camelCase properties through SerialName.
 */
@Serializable
data class VoiceShareData(
    val token: String = "",
    @SerialName("film_hash") val filmHash: String = "",
    val title: String = "",
    val author: String = "",
    @SerialName("audio_url") val audioUrl: String = "",
    val duration: Double = 0.0,
    val timings: VoiceShareTimings = VoiceShareTimings(),
    @SerialName("updated_at") val updatedAt: Long = 0L,
    val own: Boolean = false,
    val saved: Boolean = false,
    val url: String = "",
)
