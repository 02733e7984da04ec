/*
 * Holds coloring sheets plus two access flags, read from snake_case keys by kotlinx.serialization.
 */
package pro.lorsavel.app.colorings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to an empty list and false flags via the defaults.
 */
@Serializable
data class ColoringLibrary(
    val items: List<ColoringSheet> = emptyList(),
    @SerialName("all_access") val allAccess: Boolean = false,
    @SerialName("can_delete") val canDelete: Boolean = false,
)
