/*
 * Serializable record holding three optional strings and three optional integers.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding accepts input that omits any of them.
 */
@Serializable
data class RemoteSend(
    val key: String? = null,
    val text: String? = null,
    val code: String? = null,
    val sat: Int? = null,
    val vol: Int? = null,
    val font: Int? = null,
)
