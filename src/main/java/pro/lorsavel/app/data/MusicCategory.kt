/*
 * Serializable group of music tracks under a key and title; any missing property decodes to its
 * empty default.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MusicCategory(
    val key: String = "",
    val title: String = "",
    val tracks: List<MusicTrack> = emptyList(),
)
