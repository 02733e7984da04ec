/*
 * Wraps decoded blog posts and a total; absent keys default to empty and zero.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BlogListResponse(
    val posts: List<BlogPost> = emptyList(),
    val total: Int = 0,
)
