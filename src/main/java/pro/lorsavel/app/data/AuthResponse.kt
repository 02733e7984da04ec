/*
 * Guest-auth reply; absent fields decode to an empty token and default user.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String = "",
    val user: MeResponse = MeResponse(),
)
