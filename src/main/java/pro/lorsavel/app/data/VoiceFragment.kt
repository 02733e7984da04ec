/*
 * Models one serialized voice clip fragment, where an absent effect key decodes as "none".
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VoiceFragment(
    val k: Int = 0,
    val effect: String = "none",
    val dur: Double = 0.0,
)
