/*
 * Serializable task with title and text, both defaulting when missing.
 */
package pro.lorsavel.app.tales

import kotlinx.serialization.Serializable

@Serializable
data class TaleTask(
    val title: String = "Задание",
    val text: String = "",
)
