/*
 * The reply of api/me: the account, or null when the server sends none.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeEnvelope(val user: MeResponse? = null)
