package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Платный слот участника семьи.
 * Каждый платный слот имеет свой paid_until.
 */
@Serializable
data class FamilyPaidSlot(
    @SerialName("subscription_id") val subscriptionId: String = "",
    @SerialName("paid_until") val paidUntil: String = "",
    val status: String? = null,
)
