/*
 * Holds one blog post decoded with kotlinx.serialization; every field has a default, so absent
 * keys still decode.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * publishedAt reads the published_at key and stays null when it is absent.
 */
@Serializable
data class BlogPost(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val views: Long = 0,
    val excerpt: String = "",
    val cover: String = "",
    @SerialName("published_at") val publishedAt: Long? = null,
)
