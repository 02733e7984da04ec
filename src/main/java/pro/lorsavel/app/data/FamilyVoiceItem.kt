/*
 * Decodes one family voice entry from JSON; the updatedAt field reads the key updated_at.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any absent key decodes to zero or empty.
 */
@Serializable
data class FamilyVoiceItem(
    val uid: Long = 0,
    val author: String = "",
    val duration: Double = 0.0,
    @SerialName("updated_at") val updatedAt: Long = 0,
)
