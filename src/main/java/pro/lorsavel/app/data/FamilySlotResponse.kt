/*
 * Reply model where an absent pay_url or price decodes as an empty string or zero.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FamilySlotResponse(
    @SerialName("pay_url") val payUrl: String = "",
    val price: Int = 0,
)
