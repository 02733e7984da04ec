/*
 * Serializable question with a kind tag and text, both defaulting to empty.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DiscussionQuestion(
    val kind: String = "",
    val q: String = "",
)
