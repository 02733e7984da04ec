/*
 * Serializable discussion payload whose visibleQuestions chooses the free list or the full list
 * according to locked, then filters out unusable entries.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscussionResponse(
    val count: Int = 0,
    val locked: Boolean = false,
    val questions: List<DiscussionQuestion> = emptyList(),
    val free: List<DiscussionQuestion> = emptyList(),
    @SerialName("rest_count") val restCount: Int = 0,
    @SerialName("rest_kinds") val restKinds: List<String> = emptyList(),
) {
    /** Questions to show: the free ones when locked, otherwise all of them.
     *  Adult questions and blank ones are never rendered. */
    val visibleQuestions: List<DiscussionQuestion>
        get() = (if (locked) free else questions)
            .filter { it.q.isNotBlank() && it.kind != "adult" }
}
