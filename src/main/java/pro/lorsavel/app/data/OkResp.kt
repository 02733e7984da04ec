/*
 * Serializable acknowledgement whose ok flag defaults to true when the key is absent.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable data class OkResp(val ok: Boolean = true)

/** The API names the same acknowledgement RemoteOk. */
typealias RemoteOk = OkResp
