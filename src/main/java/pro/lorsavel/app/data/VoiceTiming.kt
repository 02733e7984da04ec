/*
 * Serializable indexed span with start and end values, all defaulting to zero.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VoiceTiming(val idx: Int = 0, val start: Double = 0.0, val end: Double = 0.0)
