/*
 * Immutable record of five read-only values, encoded and decoded through kotlinx.serialization.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
class ActionEntry(
    val id: String,
    val kind: String,
    val film: String,
    val value: Int,
    val at: Long,
)
