/*
 * Holds a voice quota record decoded with kotlinx.serialization, where snake_case payload keys map
 * to Kotlin properties through SerialName.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that leaves out any key still decodes, and each
 * missing field takes the value shown here, such as an empty product list.
 */
@Serializable
data class VoiceQuota(
    val plus: Boolean = false,
    val limit: Int = 0,
    val used: Int = 0,
    val left: Int = 0,
    val period: String = "",
    @SerialName("free_left") val freeLeft: Int = 0,
    @SerialName("free_total") val freeTotal: Int = 0,
    @SerialName("sub_left") val subLeft: Int = 0,
    @SerialName("sub_limit") val subLimit: Int = 10,
    @SerialName("slots_left") val slotsLeft: Int = 0,
    @SerialName("slots_bought") val slotsBought: Int = 0,
    @SerialName("reset_text") val resetText: String = "",
    val products: List<VoiceProduct> = emptyList(),
    @SerialName("plus_price") val plusPrice: Double = 390.0,
    val unlimited: Boolean = false,
)
