/*
 * Serializable wrapper carrying only a version name, which defaults to empty.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VoiceVersionName(val name: String = "")
