/*
 * Holds one decoded frame record; every property has a default, so input that omits a key still
 * decodes, and three snake_case keys map to camelCase names.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties are stored as received, with no validation.
 */
@Serializable
data class Frame(
    val idx: Int = 0,
    val image: String = "",
    @SerialName("image_full") val imageFull: String = "",
    val texts: Map<String, String> = emptyMap(),
    val type: String = "",
    @SerialName("image_after") val imageAfter: String = "",
    @SerialName("image_before") val imageBefore: String = "",
) {
    /** Картинка для ридера: при noText — полная, если она задана, иначе обычная. */
    fun readerImage(noText: Boolean): String =
        if (noText) imageFull.ifBlank { image } else image
}
