package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Участник семьи.
 */
@Serializable
data class FamilyMember(
    val email: String? = null,
    @SerialName("tg_id") val tgId: Long? = null,
    val name: String? = null,
)
