/*
 * Calls the film card's toggleFavorite, rateFilm and PurchaseFilmAction directly, outside any
 * screen. Compose mutable states receive what the calls set. While the stub is down, the star and
 * the rating are queued in ActionOutbox, and flush later sends them and returns how many it sent.
 * The purchase test raises the guest's balance on the stub between calls, to reach the pay link,
 * the purchase and a repeat that charges nothing.
 */
package pro.lorsavel.app.filmcard

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.guestUser
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.ActionOutbox
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.FilmDetail
import stubs.User

/** The rules under the film card: the offline queue of the star and the rating, the purchase branches. */
@RunWith(AndroidJUnit4::class)
class FilmCardRulesTest {
    init { Stub.server }

    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val state = Stub.server.state

    /** The app's guest user on the stub. */
    private fun user(): User = runBlocking {
        Api.service.me()
        guestUser(ctx)
    }

    @Test fun starAndRatingAreQueuedWhileTheServerIsDownAndSentLater() = runBlocking {
        val user = user()
        val film = "f5653516d2"
        val fav = mutableStateOf(false)
        Stub.server.unavailable = true
        try {
            toggleFavorite(film, fav, ctx)
            rateFilm(film, 4, {}, ctx)
        } finally {
            Stub.server.unavailable = false
        }
        // The star flips locally although the server never heard of it.
        assertTrue(fav.value)
        // Both actions wait in the queue: one star and one rating.
        assertEquals(2, ActionOutbox.count.value)
        synchronized(state) { assertFalse(film in user.favorites) }

        assertEquals(2, ActionOutbox.flush())
        assertEquals(0, ActionOutbox.count.value)
        synchronized(state) {
            assertTrue(film in user.favorites)
            assertEquals(4, user.ratings[film])
        }

        // A rating given while the older one for the film is on its way is kept, and goes next.
        ActionOutbox.enqueue("rate", film, 3)
        // The hook fires on the /rate request, unhooks itself and queues a newer rating while the
        // older one is being sent.
        Stub.server.log = { if ("/rate" in it) { Stub.server.log = null; ActionOutbox.enqueue("rate", film, 5) } }
        // Only the older rating goes out; the newer one stays queued.
        assertEquals(1, ActionOutbox.flush())
        assertEquals(1, ActionOutbox.count.value)
        assertEquals(1, ActionOutbox.flush())
        // The last rating queued, 5, wins on the server.
        synchronized(state) { assertEquals(5, user.ratings[film]) }
    }

    @Test fun purchaseLeavesAPayLinkUntilTheBalanceCoversThePrice() = runBlocking {
        val user = user()
        val id = "a5ddf9376b" // 249 ₽
        val detail = mutableStateOf<FilmDetail?>(null)
        val payUrl = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        val buy = PurchaseFilmAction(Film(id), ctx, detail, payUrl, busy)

        buy()
        // The guest's balance falls short of 249, so only the stub's pay URL is set.
        assertEquals("${Stub.server.url}pay/$id", payUrl.value)
        assertFalse(busy.value)
        assertFalse(Api.service.filmDetail(id).access)

        payUrl.value = null
        // 300 covers the 249 price.
        synchronized(state) { user.balance = 300.0 }
        buy()
        assertNull(payUrl.value)
        assertTrue(detail.value!!.access)
        // Owned now: buying again charges nothing.
        buy()
        // 300 − 249 = 51, so the third buy charged nothing more.
        synchronized(state) { assertEquals(51.0, user.balance, 0.001) }
    }
}
