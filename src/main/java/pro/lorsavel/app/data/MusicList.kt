/*
 * Serializable root holding every music category; a missing categories field decodes to an empty
 * list.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MusicList(
    val categories: List<MusicCategory> = emptyList(),
)
