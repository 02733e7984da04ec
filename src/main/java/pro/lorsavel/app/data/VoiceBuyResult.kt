/*
 * Decoded reply to a voice pack purchase request.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as false, empty or null.
 */
@Serializable
data class VoiceBuyResult(
    val ok: Boolean = false,
    val already: Boolean = false,
    @SerialName("prodamus_url") val prodamusUrl: String = "",
    val quota: VoiceQuota? = null,
)
