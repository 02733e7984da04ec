/*
 * Serializable extras for a tale: questions and optional task, empty when absent.
 */
package pro.lorsavel.app.tales

import kotlinx.serialization.Serializable

@Serializable
data class TaleExtras(
    val questions: List<String> = emptyList(),
    val task: TaleTask? = null,
)
