/*
 * Serializable track record; every field has a default, so absent JSON keys still decode.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MusicTrack(
    val id: Int = 0,
    val title: String = "",
    val duration: Double = 0.0,
)
