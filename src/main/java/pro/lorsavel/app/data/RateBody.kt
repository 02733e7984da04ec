/*
 * Wraps one integer rating for JSON; no range is checked.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RateBody(val rating: Int)
