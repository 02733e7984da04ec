/*
 * Pure JUnit checks with no screen or server: each test calls TaleRules or taleGiftFilmId directly
 * and compares the result with a fixed value.
 */
package pro.lorsavel.app.tales

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Where a tale resumes, how its labels lose their tags, and which gift links lead to a film. */
class TaleRulesTest {
    /**
     * Builds a tale that starts at section 1 and whose saved progress points at section cur, or at
     * nothing when cur is null.
     */
    private fun meta(cur: Int?) = TaleMeta("t", "T", start = 1, progress = TaleProgress(listOf("a"), cur))

    @Test fun resumeAtTheSavedSectionElseAtTheStart() {
        assertEquals(4, TaleRules.resume(meta(4)))
        assertEquals(1, TaleRules.resume(meta(null)))
    }

    @Test fun plainTextDropsOnlyBoldAndItalicTags() {
        assertEquals("Идти к сове <u>тихо</u>", TaleRules.plainText("Идти к <b>сове</b> <i><u>тихо</u></i>"))
    }

    /**
     * Two forms of link give the id: a relative /d/ path whose last segment ends in it, and an
     * absolute link on the film host. Another host, or a path outside /d/, gives null.
     */
    @Test fun aGiftOpensAFilmOnlyFromTheSitesFilmLinks() {
        assertEquals("4bfb9f22c9", taleGiftFilmId("/d/ezhik-i-zvezdnaya-tropinka-4bfb9f22c9/"))
        assertEquals("4bfb9f22c9", taleGiftFilmId("https://filmstrip.example/d/4bfb9f22c9"))
        assertNull(taleGiftFilmId("https://evil.example/d/4bfb9f22c9/"))
        assertNull(taleGiftFilmId("/blog/4bfb9f22c9/"))
    }
}
