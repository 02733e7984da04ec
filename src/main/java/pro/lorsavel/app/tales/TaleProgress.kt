package pro.lorsavel.app.tales

import kotlinx.serialization.Serializable

/** Progress: endings already collected + the scene to resume in. */
@Serializable
data class TaleProgress(
    val endings: List<String> = emptyList(),
    val cur: Int? = null,
)
