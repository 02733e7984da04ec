/*
 * Serializable body sending a text message about a film, optionally tied to one frame.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TextReportBody(
    @SerialName("film_hash") val filmHash: String,
    val message: String,
    val frame: Int? = null,
)
