/*
 * Models one saved voice entry decoded with kotlinx.serialization.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing a key still decodes.
 */
@Serializable
data class VoiceSavedItem(
    val token: String = "",
    @SerialName("film_hash") val filmHash: String = "",
    val author: String = "",
    val revoked: Boolean = false,
)
