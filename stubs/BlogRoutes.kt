/*
 * Stand-in for the app's backend, for tests and local runs: blog routes — the post list in pages
 * by offset, one article with its HTML, and the view counter (the app's BlogListResponse,
 * BlogArticle, BlogViewResult). The posts come from stubs/blog.json next to the seed file; view
 * counts live in memory.
 */
package stubs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

/** How many posts one page of the list holds. */
const val BLOG_PAGE = 3

@Serializable
data class SeedPost(
    val id: Int,
    val slug: String,
    val title: String,
    val excerpt: String = "",
    val cover: String = "",
    val html: String = "",
    @SerialName("published_at") val publishedAt: Long = 0,
    var views: Long = 0,
)

@Serializable
data class BlogSeed(val posts: List<SeedPost>)

fun loadBlog(seedPath: String = StubState.defaultSeedPath()): List<SeedPost> =
    Json { ignoreUnknownKeys = true }.decodeFromString(BlogSeed.serializer(), File(seedPath).resolveSibling("blog.json").readText()).posts

fun Router.blogRoutes(posts: List<SeedPost>) {
    fun post(slug: String) = posts.firstOrNull { it.slug == slug } ?: throw HttpError(404, "Статья не найдена")
    fun postJson(p: SeedPost, html: Boolean) = buildJsonObject {
        put("id", p.id); put("slug", p.slug); put("title", p.title); put("excerpt", p.excerpt)
        put("cover", p.cover); put("published_at", p.publishedAt); put("views", p.views)
        if (html) put("html", p.html)
    }

    get("api/blog") { c ->
        val offset = c.intQuery("offset", 0).coerceAtLeast(0)
        Reply.json(buildJsonObject {
            put("posts", JsonArray(posts.drop(offset).take(BLOG_PAGE).map { postJson(it, false) }))
            put("total", posts.size)
        })
    }

    get("api/blog/{slug}") { c -> Reply.json(postJson(post(c.param("slug")), true)) }

    post("api/blog/{slug}/view") { c ->
        val p = post(c.param("slug"))
        p.views++
        Reply.json(buildJsonObject { put("views", p.views) })
    }
}
