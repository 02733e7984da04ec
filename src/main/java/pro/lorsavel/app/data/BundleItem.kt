package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/** One piece of content inside a bundle. */
@Serializable
data class BundleItem(
    val id: String = "",
    val title: String = "",
    val cover: String = "",
    val slug: String? = null,
    val author: String = "",
    val price: Int = 0,
)
