/*
 * Serializable body holding one subscription id under the JSON key subscription_id.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FamilySlotCancelBody(
    @SerialName("subscription_id") val subscriptionId: String,
)
