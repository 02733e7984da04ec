/*
 * Decodes hd_count and video_count from JSON; a missing key leaves its count at zero.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlusStats(
    @SerialName("hd_count") val hdCount: Int = 0,
    @SerialName("video_count") val videoCount: Int = 0,
)
