/*
 * Serializable record of one music track: title, duration, state, error text and url.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills absent keys with zero or empty values.
 */
@Serializable
data class MusicMine(
    val id: Int = 0,
    val title: String = "",
    val duration: Double = 0.0,
    val state: String = "",
    val error: String = "",
    val url: String = "",
)
