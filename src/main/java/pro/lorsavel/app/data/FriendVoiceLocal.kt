package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/** A friend’s voice for a film, with its timings. */
@Serializable
data class FriendVoiceLocal(
    val token: String = "",
    val filmHash: String = "",
    val author: String = "",
    val audio: String = "",
    val duration: Double = 0.0,
    val updatedAt: Long = 0,
    val basic: List<VoiceTiming> = emptyList(),
    val hd: List<VoiceTiming> = emptyList(),
    val bytes: Long = 0,
)
