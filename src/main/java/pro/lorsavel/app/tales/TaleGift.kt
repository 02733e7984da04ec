package pro.lorsavel.app.tales

import kotlinx.serialization.Serializable

/** A link to a film title, with an optional reason for offering it. */
@Serializable
data class TaleGift(
    val title: String,
    val url: String,
    val reason: String = "",
)
