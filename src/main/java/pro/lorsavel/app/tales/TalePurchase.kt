package pro.lorsavel.app.tales

import kotlinx.serialization.Serializable

/** Purchase result: already purchased, or a checkout URL. */
@Serializable
data class TalePurchase(
    val already: Boolean = false,
    val url: String? = null,
)
