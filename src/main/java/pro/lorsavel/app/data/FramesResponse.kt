/*
 * Models a decoded frames reply, where every field has a default so missing JSON keys still
 * decode.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key video_url maps to videoUrl.
 */
@Serializable
data class FramesResponse(
    val frames: List<Frame> = emptyList(),
    val edition: String = "",
    @SerialName("video_url") val videoUrl: String = ""
)
