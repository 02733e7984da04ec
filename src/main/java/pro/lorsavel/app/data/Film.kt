/*
 * Holds one film record decoded with kotlinx.serialization, where the SerialName annotations map
 * snake_case JSON keys onto the camelCase properties.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so it is the one key the JSON must supply. Any other missing key takes
 * its default: an object holding just an id decodes with empty strings, price 0, null year and
 * catalogPreview, and every boolean false except videoAccess, which defaults to true.
 */
@Serializable
data class Film(
    val id: String,
    val title: String = "",
    val slug: String = "",
    val descr: String = "",
    val author: String = "",
    val artist: String = "",
    val genre: String = "",
    val age: String = "",
    val year: Int? = null,
    val price: Int = 0,
    @SerialName("sale_price") val salePrice: Double = 0.0,
    @SerialName("is_free") val isFree: Boolean = false,
    @SerialName("frames_count") val framesCount: Int = 0,
    @SerialName("catalog_preview") val catalogPreview: List<Frame>? = null,
    val cover: String = "",
    @SerialName("cover_strip") val coverStrip: String = "",
    @SerialName("video_url") val videoUrl: String = "",
    @SerialName("video_plus_only") val videoPlusOnly: Boolean = false,
    @SerialName("video_access") val videoAccess: Boolean = true,
    @SerialName("has_hd") val hasHd: Boolean = false,
    @SerialName("has_basic") val hasBasic: Boolean = false,
    @SerialName("film_type") val filmType: String = "",
    @SerialName("full_plus_only") val fullPlusOnly: Boolean = false,
    val access: Boolean = false,
    @SerialName("rating_avg") val ratingAvg: Double = 0.0,
    @SerialName("rating_count") val ratingCount: Int = 0,
)
