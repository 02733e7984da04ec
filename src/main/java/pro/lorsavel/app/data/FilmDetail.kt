package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Полная информация о фильме.
 */
@Serializable
data class FilmDetail(
    @SerialName("full_plus_only") val fullPlusOnly: Boolean = false,
    val id: String,
    @SerialName("questions_count") val questionsCount: Int = 0,
    @SerialName("colorings_count") val coloringsCount: Int = 0,
    val title: String = "",
    val descr: String = "",
    val author: String = "",
    val artist: String = "",
    val genre: String = "",
    val age: String = "",
    val year: Int? = null,
    val cover: String = "",
    @SerialName("cover_strip") val coverStrip: String = "",
    val tags: List<String> = emptyList(),
    val preview: List<Frame> = emptyList(),
    @SerialName("is_fav") val isFav: Boolean = false,
    val price: Int = 0,
    @SerialName("sale_price") val salePrice: Double = 0.0,
    @SerialName("is_free") val isFree: Boolean = false,
    @SerialName("has_hd") val hasHd: Boolean = false,
    @SerialName("has_basic") val hasBasic: Boolean = false,
    val access: Boolean = false,
    @SerialName("video_url") val videoUrl: String = "",
    /** Видео доступно только по Премиуму. */
    @SerialName("video_plus_only") val videoPlusOnly: Boolean = false,
    @SerialName("video_access") val videoAccess: Boolean = true,
    @SerialName("rating_avg") val ratingAvg: Double = 0.0,
    @SerialName("rating_count") val ratingCount: Int = 0,
    @SerialName("my_rating") val myRating: Int = 0,

    @SerialName("film_type") val filmType: String = "",
    @SerialName("discount_percent") val discountPercent: Int = 0,

    @SerialName("hd_total") val hdTotal: Int = 0,

    val related: List<Film> = emptyList(),
    @SerialName("bundle_items") val bundleItems: List<BundleItem> = emptyList(),
)
