/*
 * Decodes a purchase reply from JSON with absent flags false and absent links empty; qrUrl also
 * falls back when the short link holds only whitespace.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PurchaseResponse(
    val ok: Boolean = false,
    val already: Boolean = false,
    @SerialName("need_topup") val needTopup: Boolean = false,
    @SerialName("prodamus_url") val prodamusUrl: String = "",
    @SerialName("short_url") val shortUrl: String = "",
) {
    /** Короткая ссылка для QR; если она пустая — длинная. */
    val qrUrl: String get() = shortUrl.ifBlank { prodamusUrl }
}
