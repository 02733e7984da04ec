/*
 * Accumulates feed pages: append returns a new state with posts merged by slug, the offset
 * advanced and the more flag recomputed.
 */
package pro.lorsavel.app.blog

import pro.lorsavel.app.data.BlogListResponse
import pro.lorsavel.app.data.BlogPost

/** Накопительное состояние ленты. */
data class BlogPageState(
    val posts: List<BlogPost> = emptyList(),
    val offset: Int = 0,
    val more: Boolean = true,
) {
    fun append(page: BlogListResponse): BlogPageState {
        // The offset counts every post returned, including duplicates dropped below. For example,
        // offset 20 plus 10 posts with total 30 gives 30, so more becomes false.
        val newOffset = offset + page.posts.size
        val merged = (posts + page.posts).distinctBy { it.slug }
        // Лента ещё тянется, пока API сам отдаёт данные и общее число не выбрано.
        val more = page.posts.isNotEmpty() && newOffset < page.total
        return BlogPageState(merged, newOffset, more)
    }
}
