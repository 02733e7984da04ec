/*
 * Decodes a payment link reply, mapping the snake_case JSON keys onto camelCase properties.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// qrUrl = short_url, если он не пустой, иначе pay_url.
@Serializable
data class PayLinkResponse(
    @SerialName("pay_url") val payUrl: String = "",
    @SerialName("short_url") val shortUrl: String = "",
    val price: Int = 0,
) {
    /**
     * A whitespace-only shortUrl also counts as blank, so payUrl is used.
     */
    val qrUrl: String get() = if (shortUrl.isBlank()) payUrl else shortUrl
}
