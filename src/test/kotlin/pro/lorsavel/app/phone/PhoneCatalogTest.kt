/*
 * Drives the phone catalog through MainActivity and compares the film ids in the Ready state with
 * ids taken from the stub's seed. `seed` filters the server's films under its lock, and `shown`
 * reads the view model's current list. `waitShown` polls until the two lists are equal, so both
 * contents and order must match. The tests cover the first page, search and filters, loading a
 * second page, and an empty search result.
 */
package pro.lorsavel.app.phone

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import pro.lorsavel.app.appRule
import pro.lorsavel.app.CatalogViewModel
import pro.lorsavel.app.Stub
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.SeedFilm

/** The phone catalog, started from MainActivity as a new user would. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class PhoneCatalogTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    private val grid = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    /**
     * Keeps the map's iteration order; `waitShown` compares lists, so the app must show films in
     * this same order.
     */
    private fun seed(pick: (SeedFilm) -> Boolean) =
        synchronized(Stub.server.state) { Stub.server.state.films.values.filter(pick).map { it.id } }
    /**
     * Null until the state is Ready; an empty list means Ready with no films.
     */
    private fun shown() = (rule.activity.catalogVmRef?.state?.value as? CatalogViewModel.State.Ready)?.films?.map { it.id }
    private fun waitShown(ids: List<String>) = waitFor(60_000) { shown() == ids }

    @Test fun showsTheSeedsFilmsAsTiles() {
        val all = synchronized(Stub.server.state) { Stub.server.state.films.values.toList() }
        waitShown(all.map { it.id })
        for (f in listOf(all.first(), all.last())) {
            rule.onNode(grid).performScrollToNode(hasText(f.title))
            rule.onNodeWithText(f.title).assertExists()
        }
    }

    @Test fun searchGenreAndEditionNarrowTheList() {
        waitShown(seed { true })
        // The search matches "лис" case-insensitively in the title, author or description; the
        // expected list is built the same way below.
        rule.onNode(hasSetTextAction()).performTextInput("лис")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitShown(seed { f -> listOf(f.title, f.author, f.descr).any { it.contains("лис", ignoreCase = true) } })

        rule.onNodeWithText("Сбросить фильтры").performClick()
        waitShown(seed { true })
        rule.onNodeWithText("Приключения").performClick()
        val genre = seed { it.genre == "Приключения" }
        waitShown(genre)
        // «Реставрации» narrows the genre list further to films with `hasHd`, and the check below
        // requires strictly fewer films.
        rule.onNodeWithText("Реставрации").performClick()
        waitShown(seed { it.genre == "Приключения" && it.hasHd })
        assertTrue(shown()!!.size < genre.size)
    }

    @Test fun scrollingLoadsTheNextPage() {
        // One page is 60 films: the seed's 36 and 30 more put a second page on the server.
        val extra = synchronized(Stub.server.state) {
            // The cast assumes the server keeps its films in a mutable map; the extra films are
            // added and removed under the same lock.
            val films = Stub.server.state.films as MutableMap<String, SeedFilm>
            val base = films.values.first()
            (0 until 30).map { i -> base.copy(id = "e%09x".format(i), title = "Добавочный $i") }
                .onEach { films[it.id] = it }
        }
        try {
            waitFor(60_000) { shown() != null }
            // Reload so the catalog fetches again and sees 66 films on the server: 60 on the first
            // page and 6 on the next.
            rule.runOnUiThread { rule.activity.catalogVmRef!!.reload() }
            waitFor(60_000) { shown()?.size == 60 }
            rule.onNode(grid).performScrollToIndex(60)
            // The grid asks for the next page when it lays out its end: let it draw frames.
            waitFor(60_000) { rule.waitForIdle(); shown()?.size == 66 }
            rule.onNode(grid).performScrollToNode(hasText("Добавочный 29"))
        } finally {
            // The extras are removed even when the test fails, so other tests still see the 36
            // seed films.
            synchronized(Stub.server.state) { extra.forEach { (Stub.server.state.films as MutableMap).remove(it.id) } }
        }
    }

    @Test fun aSearchWithNoHitsShowsTheEmptyText() {
        waitShown(seed { true })
        rule.onNode(hasSetTextAction()).performTextInput("щщщщ")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForText("Ничего не нашлось", 60_000)
        // No hits gives an empty Ready list, not null.
        assertEquals(emptyList<String>(), shown())
    }
}
