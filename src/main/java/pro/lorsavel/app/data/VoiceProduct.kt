/*
 * Serializable voice product record; every field has a default, so omitted fields decode as empty
 * or zero.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VoiceProduct(
    val kind: String = "",
    val slots: Int = 0,
    val price: Double = 0.0,
    val name: String = "",
)
