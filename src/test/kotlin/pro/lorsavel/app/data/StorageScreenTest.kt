/*
 * Downloads two films through Offline while Wi‑Fi is shadowed as connected, then opens the cabinet
 * on MainActivity. It first checks the storage screen by its visible headings. It then removes one
 * entry with its ✕ button, and after that everything through a two‑step confirmation. After each
 * removal the test waits for the new heading and also checks Offline.items, so the screen and the
 * store must agree.
 */
package pro.lorsavel.app.data

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import pro.lorsavel.app.appRule
import pro.lorsavel.app.Stub
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText

/** The storage screen as the cabinet opens it. */
@RunWith(AndroidJUnit4::class)
class StorageScreenTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    @Test fun listsDownloadsAndRemovesOneThenAll() {
        shadowOf(rule.activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Each film is fetched from the stub and converted with filmOf before it is started.
        val films = listOf("4bfb9f22c9", "0989f30cd3").map { runBlocking { Offline.filmOf(Api.service.filmDetail(it)) } }
        // The downloads run in the background; waitFor polls until both are stored.
        films.forEach { Offline.start(it, full = false, purchased = false) }
        waitFor { films.all { Offline.has(it.id) } }
        rule.runOnUiThread { rule.activity.showCabinet = true }
        rule.waitForText("Хранилище · 2")
        rule.onNodeWithText("Хранилище · 2").performScrollTo().performClick()
        rule.waitForText("Мои плёнки · 2")
        // The first ✕ is taken to belong to the alphabetically first title, so removing it should
        // leave only the other film.
        val first = films.minBy { it.title }
        rule.onNodeWithText(first.title, substring = true).assertExists()
        // The first ✕ on screen, scrolled into view before the click.
        rule.onAllNodesWithText("✕")[0].performScrollTo().performClick()
        rule.waitForText("Мои плёнки · 1")
        assertEquals(films.map { it.id }.toSet() - first.id, Offline.items.value.keys)

        rule.onNodeWithText("Удалить всё скачанное").performScrollTo().performClick()
        // The second step of the removal: the confirmation found by a part of its text.
        rule.onNodeWithText("Точно удалить всё", substring = true).performScrollTo().performClick()
        rule.waitForText("Пока ничего не скачано.")
        assertTrue(Offline.items.value.isEmpty())
    }
}
