/*
 * Serializable state of four optional integers, each null when absent from the input.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteTvState(
    val vol: Int? = null,
    val sat: Int? = null,
    val br: Int? = null,
    val font: Int? = null,
)
