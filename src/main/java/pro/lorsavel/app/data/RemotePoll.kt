/*
 * Serializable poll payload pairing a sequence number with commands; missing fields decode to zero
 * and an empty list.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RemotePoll(
    val seq: Int = 0,
    val cmds: List<RemoteCmd> = emptyList()
)
