/*
 * Serializable body with one required period string; decoding fails if it is absent.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SubscribeBody(
    val period: String,
)
