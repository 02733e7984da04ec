/*
 * Holds a decoded reply of code, url and expires_in; fields missing from the input default to
 * empty or zero.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TvStartResponse(val code: String = "", val url: String = "", @SerialName("expires_in") val expiresIn: Int = 0)
