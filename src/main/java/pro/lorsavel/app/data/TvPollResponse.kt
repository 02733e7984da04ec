/*
 * Poll result; an absent status or token decodes as an empty string, an absent user as null.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TvPollResponse(
    val status: String = "",
    val token: String = "",
    val user: MeResponse?  = null,
)
