/*
 * Serializable request body naming a voice pack, with reqId sent as req_id.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoiceBuyBody(val pack: String, @SerialName("req_id") val reqId: String)
