/*
 * Serializable registration payload with a room string and optional code; missing fields decode to
 * an empty room and null.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteReg(
    val room: String = "",
    val code: String? = null
)
