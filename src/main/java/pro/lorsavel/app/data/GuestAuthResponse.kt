/*
 * Serializable holder for one token string, which defaults to empty when absent.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GuestAuthResponse(val token: String = "")
