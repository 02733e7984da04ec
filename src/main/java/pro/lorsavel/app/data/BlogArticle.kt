/*
 * Models one blog article decoded by kotlinx.serialization.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take defaults; publishedAt maps from published_at and is null if missing.
 */
@Serializable
data class BlogArticle(
    val slug: String = "",
    val title: String = "",
    val views: Long = 0,
    val excerpt: String = "",
    val cover: String = "",
    val html: String = "",
    @SerialName("published_at") val publishedAt: Long? = null,
)
