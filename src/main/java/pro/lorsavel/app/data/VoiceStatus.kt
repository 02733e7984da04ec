/*
 * Holds a voice-recording status payload decoded with kotlinx.serialization, where the SerialName
 * annotations map snake_case keys such as can_record onto camelCase properties.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as false, zero or empty;
 * share is the only property that can be null, which distinguishes an absent share from an empty
 * one.
 */
@Serializable
data class VoiceStatus(
    val quota: VoiceQuota = VoiceQuota(),
    val has: Boolean = false,
    val guest: Boolean = false,
    val recorded: List<Int> = emptyList(),
    @SerialName("can_record") val canRecord: Boolean = false,
    val duration: Double = 0.0,
    val edition: String = "",
    val timings: List<VoiceTiming> = emptyList(),
    @SerialName("audio_url") val audioUrl: String = "",
    val clips: Map<String, String> = emptyMap(),
    val fragments: Map<String, List<VoiceFragment>> = emptyMap(),
    @SerialName("updated_at") val updatedAt: Long = 0,
    val share: VoiceShareInfo? = null,
    val archived: List<VoiceVersion> = emptyList(),
)
