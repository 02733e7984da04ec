/*
 * Decodes the account state from JSON into lists, email, balance, subscription fields and an
 * optional linked object.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to empty lists, null, zero or false.
 */
@Serializable
data class MeResponse(
    val favorites: List<String> = emptyList(),
    val purchased: List<String> = emptyList(),
    @SerialName("family_purchased") val familyPurchased: List<String> = emptyList(),
    val email: String? = null,
    val balance: Double = 0.0,
    @SerialName("has_sub") val hasSub: Boolean = false,
    @SerialName("sub_until") val subUntil: Long = 0L,
    @SerialName("site_sub_active") val siteSubActive: Boolean = false,
    val linked: MeLinked? = null,
)
