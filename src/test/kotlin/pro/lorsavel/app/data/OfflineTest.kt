/*
 * Drives the Offline singleton against the stub, with Robolectric's shadowed ConnectivityManager
 * deciding whether Offline sees a network. Each test starts on connected Wi‑Fi and places or
 * requests downloads. It then reads the results from Offline's flows and from files under
 * Offline.root. Several tests write meta.json by hand and call Offline.init again, which mimics a
 * restart that finds downloads on disk. Offline keeps its state between tests, and wifi() resets
 * only the network and syncStatus, so a test must not depend on leftovers it did not create.
 */
package pro.lorsavel.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import pro.lorsavel.app.guestUser
import pro.lorsavel.app.LorsavelApp
import pro.lorsavel.app.Stub
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.waitFor
import stubs.User
import stubs.VoiceShare

/** Offline from the app's start (LorsavelApp.onCreate has run Offline.init) against the stub. */
@RunWith(AndroidJUnit4::class)
class OfflineTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the stub is up
     * before the fields below are built.
     */
    init { Stub.server }

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter rather than a stored value, so every use shadows the current system service.
     */
    private val cm get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    @Before fun wifi() {
        assertTrue(app is LorsavelApp)
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Clears any status left by an earlier test, so the waits in this one react only to their
        // own sync.
        Offline.syncStatus.value = ""
    }

    /**
     * Fetches the stub's film detail and converts it with filmOf into the form Offline.start
     * takes.
     */
    private fun film(id: String) = runBlocking { Offline.filmOf(Api.service.filmDetail(id)) }

    /** The app's guest on the stub. */
    private fun user(): User {
        runBlocking { Api.service.me() }
        // me() runs first so the guest session exists on the stub before its user is looked up.
        return guestUser(app)
    }

    /**
     * Stored paths in OfflineMeta are file: URIs, and this turns one into a File.
     */
    private fun file(uri: String) = File(URI(uri))

    /** A finished download, as a start finds it on disk. */
    private fun putDownload(meta: OfflineMeta) = File(Offline.root, "films/${meta.film.id}").run {
        mkdirs()
        File(this, "meta.json").writeText(kotlinx.serialization.json.Json.encodeToString(OfflineMeta.serializer(), meta))
    }

    private fun syncAndWait() {
        Offline.syncMine(true)
        // Any one of these texts is a final status; without a match the wait fails after thirty
        // seconds.
        waitFor(30_000) { Offline.syncStatus.value.let { it == "Готово" || it == "Всё актуально" || it.startsWith("Обновлено") || it.startsWith("Остановлено") || it.startsWith("Не получилось") } }
    }

    @Test fun downloadedFilmReadsFromLocalFilesOffline() {
        val free = film("4bfb9f22c9")
        val other = film("0989f30cd3")
        val paid = film("fa64b33bff")
        Offline.start(free, full = true, purchased = false)
        Offline.start(other, full = true, purchased = false)
        Offline.start(paid, full = true, purchased = false)
        // The paid film is expected to end up in errors, not in the set of stored films.
        waitFor { Offline.has(free.id) && Offline.has(other.id) && paid.id in Offline.errors.value }
        // The server's purchase check stands: a paid film not bought is not stored.
        assertEquals("Диафильм доступен после покупки", Offline.errors.value[paid.id])
        assertFalse(Offline.has(paid.id))

        // A null active network makes the shadowed device offline.
        cm.setActiveNetworkInfo(null)
        assertFalse(Offline.online())
        val m = Offline.meta(free.id)!!
        // The stub's film has ten frames, and each must be a non-empty local file.
        assertEquals(10, m.frames.size)
        assertTrue(m.frames.all { it.image.startsWith("file:") && file(it.image).length() > 0 })
        assertTrue(file(coverUrl(Offline.localCover(free.id)!!)).isFile)
        assertNull(Offline.meta(paid.id))
        assertNull(Offline.localCover(paid.id))
        // A restart finds the download on disk.
        Offline.init(app)
        assertTrue(Offline.has(free.id))
    }

    @Test fun syncBringsPurchasedVoicedFavouriteAndFriendsFilms_videoOnlyWhereAllowed() {
        val u = user()
        synchronized(Stub.server.state) {
            val s = Stub.server.state
            u.purchased += listOf("db3f06e1cf", "b55dbe28ff") // video; b55d… video only with Диафильм+
            u.favorites += "4bfb9f22c9"
            u.voiced += "0989f30cd3"
            val friend = s.newUser("friend@example.org")
            s.shares["t1"] = VoiceShare("t1", friend.id, "e363b5f112", "Друг")
            u.savedShares += "t1"
        }
        syncAndWait()
        assertEquals("Готово", Offline.syncStatus.value)
        val want = setOf("db3f06e1cf", "b55dbe28ff", "4bfb9f22c9", "0989f30cd3", "e363b5f112")
        assertEquals(want, Offline.items.value.keys)
        // auto marks downloads brought by the sync rather than started by the user.
        assertTrue(Offline.items.value.values.all { it.auto && it.done })
        assertEquals("Друг", Offline.friends.value["t1"]?.author)

        val open = Offline.meta("db3f06e1cf")!!
        assertTrue(open.owned)
        assertTrue(file(open.video).length() > 0)
        // With the video stored, the server path resolves to the local file.
        assertEquals(open.video, Offline.resolveVideo("/video/db3f06e1cf/film.mp4"))
        // No subscription: the Диафильм+ video is not stored, its frames are.
        val plus = Offline.meta("b55dbe28ff")!!
        assertEquals("", plus.video)
        // With no stored video, resolveVideo hands back the server path unchanged.
        assertEquals("/video/b55dbe28ff/film.mp4", Offline.resolveVideo("/video/b55dbe28ff/film.mp4"))
        assertTrue(plus.frames.isNotEmpty())
    }

    /** «Скачивать моё само»: the app's start brings a starred film with no button pressed, unless it is «Нет». */
    @Test fun aStartSyncsAStarredFilmByItself_notWithTheSettingOff() {
        val u = user()
        synchronized(Stub.server.state) { u.favorites += "4bfb9f22c9" }
        Offline.setAutoSync(false)
        // Each launch runs the start pass. Here it gets one second, which is enough to see that it
        // produced nothing.
        ActivityScenario.launch(MainActivity::class.java).use { Thread.sleep(1000) }
        // The pass stopped at the setting: it never got as far as its first status.
        assertEquals("", Offline.syncStatus.value)
        assertTrue(Offline.items.value.isEmpty())
        Offline.setAutoSync(true)
        ActivityScenario.launch(MainActivity::class.java).use { waitFor(30_000) { Offline.has("4bfb9f22c9") } }
        assertTrue(Offline.meta("4bfb9f22c9")!!.auto)
    }

    @Test fun syncDropsUnwantedAutoDownloads_keepsOwnOnes_andStopsOverTheAutoLimit() {
        val u = user()
        synchronized(Stub.server.state) { u.favorites += listOf("4bfb9f22c9", "0989f30cd3") }
        // Writes a finished download with the given auto flag and a claimed size in bytes.
        fun put(id: String, auto: Boolean, bytes: Long) = putDownload(OfflineMeta(Film(id), auto = auto, bytes = bytes, done = true))
        put("4bfb9f22c9", auto = true, bytes = 5L * 1024 * 1024 * 1024) // wanted, over the 4 GB of auto downloads
        put("fa64b33bff", auto = true, bytes = 1) // no longer wanted
        put("f5653516d2", auto = false, bytes = 1) // the user's own download
        Offline.init(app)
        syncAndWait()
        // The first film alone claims 5 GiB of auto downloads, so the sync stops on low space.
        assertEquals("Остановлено: мало места", Offline.syncStatus.value)
        // The unwanted auto download is removed, and the user's own download stays although it is
        // not starred.
        assertEquals(setOf("4bfb9f22c9", "f5653516d2"), Offline.items.value.keys)
        assertFalse(File(Offline.root, "films/fa64b33bff").exists())
    }

    @Test fun aFailedVoiceListKeepsTheDownloadsWithOwnVoice() {
        user()
        putDownload(OfflineMeta(Film("0989f30cd3"), voice = VoiceStatus(has = true), auto = true, bytes = 1, done = true))
        Offline.init(app)
        // Only the voiceover list request fails, and every other path still answers.
        Stub.server.unavailablePaths = setOf("api/voiceover-mine")
        try {
            syncAndWait()
        } finally {
            // Restored in finally so a failing wait cannot leave the path broken for later tests.
            Stub.server.unavailablePaths = emptySet()
        }
        assertTrue(Offline.has("0989f30cd3"))
    }

    @Test fun cacheLimitAndWifiOnlySurviveARestart() {
        // Wi‑Fi‑only is expected to be on by default, which holds only if no earlier test left it
        // off.
        assertTrue(Offline.wifiOnly)
        Offline.setCacheMb(1024)
        Offline.setWifiOnly(false)
        Offline.init(app)
        assertEquals(1024, Offline.cacheMb)
        assertFalse(Offline.wifiOnly)
        // 1024 MB gives 1024 × 1024 × 1024 = 1,073,741,824 bytes.
        assertEquals(1024L * 1024 * 1024, Offline.cacheLimitBytes(app, isTv = false))
    }
}
