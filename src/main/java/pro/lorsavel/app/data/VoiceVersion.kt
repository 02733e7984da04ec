/*
 * Serializable voice version record; JSON key updated_at maps to updatedAt, and missing fields
 * take defaults.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoiceVersion(
    val id: Long = 0, val name: String = "",
    val duration: Double = 0.0,
    @SerialName("updated_at") val updatedAt: Long = 0
)
