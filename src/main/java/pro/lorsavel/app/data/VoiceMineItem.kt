/*
 * Serializable item record whose filmHash maps to the film_hash key; missing fields decode as
 * empty strings or zero.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoiceMineItem(
    @SerialName("film_hash") val filmHash: String = "",
    val title: String = "",
    val source: String = "",
    val versions: Int = 0,
)
