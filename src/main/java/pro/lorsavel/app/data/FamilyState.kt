package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Состояние «семейного» аккаунта. Ключи в JSON — snake_case.
 *
 * Роль задаётся полем `role`, по умолчанию "owner".
 */
@Serializable
data class FamilyState(
    val role: String = "owner",
    val owner: String? = null,
    val active: Boolean = false,
    val until: Long = 0L,
    val members: List<FamilyMember> = emptyList(),
    @SerialName("free_left") val freeLeft: Int = 0,
    @SerialName("can_invite") val canInvite: Boolean = false,
    @SerialName("has_sub") val hasSub: Boolean = false,
    @SerialName("paid_slots") val paidSlots: List<FamilyPaidSlot> = emptyList(),
    @SerialName("slot_price") val slotPrice: Int = 0,
    @SerialName("invite_url") val inviteUrl: String? = null,
)
