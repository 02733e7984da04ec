package pro.lorsavel.app.blog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.lorsavel.app.data.BlogListResponse
import pro.lorsavel.app.data.BlogPost

/** Paging of the blog list: offsets, merging by slug, and when it stops. */
class BlogPageStateTest {
    private fun page(total: Int, vararg slugs: String) = BlogListResponse(slugs.map { BlogPost(slug = it) }, total)

    @Test fun pagesAdvanceMergeBySlugAndStopAtTheTotal() {
        val first = BlogPageState().append(page(5, "a", "b", "c"))
        assertEquals(3, first.offset)
        assertTrue(first.more)
        // A post repeated by a shifted page is shown once, but the offset counts it.
        val second = first.append(page(5, "c", "d"))
        assertEquals(listOf("a", "b", "c", "d"), second.posts.map { it.slug })
        assertEquals(5, second.offset)
        assertFalse(second.more)
        // An empty page ends the list even below the total.
        assertFalse(first.append(page(9)).more)
    }
}
