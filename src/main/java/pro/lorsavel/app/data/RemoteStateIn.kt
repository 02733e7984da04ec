/*
 * Serializable room identifier plus optional vol, sat, br and font integers that default to null.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteStateIn(
    val room: String,
    val vol: Int? = null,
    val sat: Int? = null,
    val br: Int? = null,
    val font: Int? = null,
)
