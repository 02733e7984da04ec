/*
 * Serializable body pairing an email with a code; deviceId goes under the key device_id and
 * defaults to empty.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmailVerifyBody(
    val email: String,
    val code: String,
    @SerialName("device_id") val deviceId: String = "",
)
