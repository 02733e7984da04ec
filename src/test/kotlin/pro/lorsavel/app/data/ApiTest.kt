/*
 * Checks the Api client against the shared stub server, with no screen involved, so results depend
 * only on the stub's fixed catalogue. Guest tokens are counted in the stub's state under its lock.
 * Filtering and paging results are compared with one full, unfiltered listing.
 */
package pro.lorsavel.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.Stub

/** The guest session of Api and the catalogue queries the app's catalog rests on, against the stub. */
@RunWith(AndroidJUnit4::class)
class ApiTest {
    private val state = Stub.server.state

    /**
     * Read under the state's monitor, because the stub changes the token set from its own thread.
     */
    private fun tokens() = synchronized(state) { state.tokens.size }

    @Test fun guestTokenIsFetchedOnceAndRenewedOnceAfterA401() = runBlocking {
        val before = tokens()
        Api.service.categories()
        Api.service.films(limit = 1)
        // Two calls adding only one token means the second call reused the token the first one
        // obtained.
        assertEquals(before + 1, tokens())
        // The server forgets every token: the next call gets a 401, a new guest token and one retry.
        synchronized(state) { state.tokens.clear() }
        Api.service.me()
        // After the set is cleared, exactly one token exists, so the retry after the 401 did not
        // request a second one.
        assertEquals(1, tokens())
    }

    @Test fun errorTextShowsTheServersDetail() = runBlocking {
        val e = runCatching { Api.service.filmDetail("0000000000") }.exceptionOrNull()!!
        assertEquals("Фильм не найден", Api.errorText(e))
    }

    @Test fun filmsAreFilteredByTheServerAndPagedAfterCountingTheTotal() = runBlocking {
        val all = Api.service.films()
        val genre = all.films.first().genre
        val byGenre = Api.service.films(genre = genre)
        assertTrue(byGenre.films.isNotEmpty() && byGenre.films.all { it.genre == genre })
        // Without a limit the filtered response holds every match, so its size must equal its
        // total.
        assertEquals(byGenre.films.size, byGenre.total)
        val cartoons = Api.service.films(edition = "cartoon").films
        assertTrue(cartoons.isNotEmpty() && cartoons.all { it.filmType == "cartoon" })
        val q = all.films.first().title.take(5)
        assertTrue(Api.service.films(q = q).films.all { q.lowercase() in (it.title + it.author + it.descr).lowercase() })
        val page = Api.service.films(limit = 10, offset = 10)
        assertEquals(all.total, page.total)
        // offset 10 with limit 10 must equal items 10 to 19 of the full list, and total must
        // ignore paging.
        assertEquals(all.films.drop(10).take(10).map { it.id }, page.films.map { it.id })
        val two = all.films.take(2).map { it.id }
        // The order of the hashes is kept: the ids go in reversed and must come back reversed.
        assertEquals(two.reversed(), Api.service.films(hashes = two.reversed().joinToString(",")).films.map { it.id })
    }
}
