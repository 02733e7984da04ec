/*
 * Serializable result of a coloring request, holding only a status string.
 */
package pro.lorsavel.app.colorings

import kotlinx.serialization.Serializable

@Serializable
data class ColoringRequestResult(val status: String)
