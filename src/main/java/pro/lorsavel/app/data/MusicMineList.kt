/*
 * Serializable wrapper for a list of MusicMine tracks and a max count.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to an empty track list and a max of 5.
 */
@Serializable
data class MusicMineList(
    val tracks: List<MusicMine> = emptyList(),
    val max: Int = 5,
)
