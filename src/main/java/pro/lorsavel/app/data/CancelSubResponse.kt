package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response to a subscription cancellation request.
 *
 *  {ok: true, paid_until: "…"} */
@Serializable
data class CancelSubResponse(
    val ok: Boolean = false,
    @SerialName("paid_until") val paidUntil: String? = null,
)
