/*
 * Serializable body carrying one integer amount for a top-up.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TopupBody(val amount: Int)
