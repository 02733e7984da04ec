/*
 * Films with a video related to the one just watched.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RelatedVideoResponse(val films: List<Film> = emptyList())
