/*
 * Serializable response listing archived voice versions, empty when the field is absent.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VoiceVersionsResponse(
    val archived: List<VoiceVersion> = emptyList(),
)
