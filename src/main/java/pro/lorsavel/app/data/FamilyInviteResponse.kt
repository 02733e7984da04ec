/*
 * Decodes a response holding one URL; a missing invite_url key yields an empty string.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FamilyInviteResponse(
    @SerialName("invite_url") val inviteUrl: String = "",
)
