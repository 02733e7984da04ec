/*
 * Serializable tale record; missing subtitle or cover become empty strings.
 */
package pro.lorsavel.app.tales

import kotlinx.serialization.Serializable

@Serializable
data class TaleSummary(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val cover: String = "",
)
