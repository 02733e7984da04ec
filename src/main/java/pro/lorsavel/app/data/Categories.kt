/*
 * Serializable genre, collection and age name lists; absent fields deserialize as empty lists.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Categories(
    val genres: List<String> = emptyList(),
    val collections: List<String> = emptyList(),
    val ages: List<String> = emptyList(),
)
