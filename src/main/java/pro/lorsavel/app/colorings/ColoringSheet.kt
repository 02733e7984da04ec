/*
 * Serializable coloring sheet record; an omitted locked field decodes as true.
 */
package pro.lorsavel.app.colorings

import kotlinx.serialization.Serializable

@Serializable
data class ColoringSheet(
    val id: String,
    val number: Int,
    val locked: Boolean = true,
    val preview: String,
    val download: String? = null,
) {
    /**
     * Needs an unlocked sheet and a non-blank download value.
     */
    val canDownload: Boolean get() = !locked && !download.isNullOrBlank()
}
