/*
 * Serializable holder of token, url and name; fields missing from decoded input become empty
 * strings.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VoiceShareInfo(
    val token: String = "",
    val url: String = "",
    val name: String = ""
)
