/*
 * One command for the TV from the phone remote: a key, a search text, saturation, volume or font;
 * seq orders the commands and absent fields are null.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCmd(
    val seq: Int = 0,
    val k: String? = null,
    val t: String? = null,
    val s: Int? = null,
    val v: Int? = null,
    val f: Int? = null,
)
