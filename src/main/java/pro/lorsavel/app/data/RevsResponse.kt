/*
 * Serializable wrapper around a nested string map, empty when the key is missing.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RevsResponse(
    val revs: Map<String, Map<String, String>> = emptyMap(),
)
