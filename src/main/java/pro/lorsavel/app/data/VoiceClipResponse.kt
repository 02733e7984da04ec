/*
 * Models a serialized voice clip reply that carries its fragments as VoiceFragment entries.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to false, zero, null or an empty list.
 */
@Serializable
data class VoiceClipResponse(
    val ok: Boolean = false,
    val n: Int = 0,
    val duration: Double = 0.0,
    @SerialName("clip_url")  val clipUrl: String? = null,
    @SerialName("frag_url")  val fragUrl: String? = null,
    val fragments: List<VoiceFragment> = emptyList(),
)
