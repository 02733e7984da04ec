/*
 * Serializable status whose fields all have defaults, so missing keys decode to false and
 * RemoteTvState().
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteStatus(
    val online: Boolean = false,
    val need_code: Boolean = false,
    val state: RemoteTvState = RemoteTvState(),
)
