/*
 * Serializable pair of basic and hd VoiceTiming lists, each empty when absent from decoded input.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VoiceShareTimings(
    val basic: List<VoiceTiming> = emptyList(),
    val hd: List<VoiceTiming> = emptyList()
)
