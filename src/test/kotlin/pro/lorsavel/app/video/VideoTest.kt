package pro.lorsavel.app.video

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.ListenerSet
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.appRule
import pro.lorsavel.app.guestUser
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.User
import stubs.nowSeconds
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet

/** The video player and its end screen, from the film card's video choice on. */
@RunWith(AndroidJUnit4::class)
class VideoTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()
    private val state = Stub.server.state

    // «Как лисёнок искал лето»: its related videos are «Лесная почта» (Plus only, same genre), then
    // «Приключения Тимы Огонькова», «Почему река шумит» (Plus), «Маленький паровозик Чух», …
    private val fox = "/video/7563b313f3/film.mp4"
    private val timy = "/video/154c4a1aa3/film.mp4"

    /** The film card's video choice: MainActivity.videoPlay = url to title. */
    private fun play(url: String) {
        rule.runOnUiThread { rule.activity.videoPlay = url to "Как лисёнок искал лето" }
    }

    /** Plays the fox film; the stub's file has no frames, so the player reaches its end at once. */
    private fun endScreen() {
        play(fox)
        rule.waitForText("Смотреть дальше", 60_000)
    }

    private fun playerView(v: View = rule.activity.window.decorView): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }

    private fun playing(): String? { rule.waitForIdle(); return playerView()?.player?.currentMediaItem?.localConfiguration?.uri?.toString() }

    /** The title under «ДАЛЬШЕ»: the film the countdown leads to. */
    private fun hero(): String = rule.texts().let { it[it.indexOf("ДАЛЬШЕ") + 1] }

    private fun tick(ms: Long) { rule.mainClock.advanceTimeBy(ms); rule.waitForIdle() }

    /** Taps the last node with [text] (the screen on top), scrolled into view. */
    private fun tap(text: String) { rule.onAllNodesWithText(text).onLast().performScrollTo().performClick() }

    private fun user(): User {
        runBlocking { Api.service.me() }
        return guestUser(rule.activity)
    }

    @Test fun playsTheFilmsVideoAndAtTheEndCountsDownToTheNextFilmWithAccess() {
        play(fox)
        waitFor { playing() == Stub.server.url.trimEnd('/') + fox }
        rule.waitForText("Смотреть дальше")
        // A guest may not watch «Лесная почта»: it stays a tile, and no more than two locked tiles are shown.
        assertEquals("Приключения Тимы Огонькова", hero())
        assertTrue("Лесная почта" in rule.texts())
        assertFalse("Куда улетают шарики" in rule.texts())

        tap("Автопродолжение")
        assertTrue("Смотреть · 8" in rule.texts())
        tick(9000)
        assertEquals(timy, rule.activity.videoPlay?.first)
    }

    @Test fun aLockedNextFilmLeadsToThePlusNotice() {
        endScreen()
        tap("Лесная почта")
        rule.waitForText("доступны только по подписке «Диафильм+»")
        assertNull(rule.activity.videoPlay)
    }

    @Test fun autoplayIsKeptAcrossStartsAndOffStopsTheCountdown() {
        endScreen()
        tap("Автопродолжение")
        rule.activityRule.scenario.recreate()
        endScreen()
        assertTrue("Отмена" in rule.texts())
        tap("Автопродолжение")
        assertFalse("Отмена" in rule.texts())
        tick(9000)
        assertEquals(fox, rule.activity.videoPlay?.first)

        rule.activityRule.scenario.recreate()
        endScreen()
        assertTrue("Смотреть" in rule.texts())
        assertFalse("Отмена" in rule.texts())
    }

    @Test fun forASubscriberTheFirstRelatedFilmIsTheNext() {
        val user = user()
        synchronized(state) { user.subUntil = nowSeconds() + 3600 }
        endScreen()
        assertEquals("Лесная почта", hero())
    }

    @Test fun cancelStopsThisCountdownOnly() {
        endScreen()
        tap("Автопродолжение")
        tap("Отмена")
        tick(9000)
        assertEquals(fox, rule.activity.videoPlay?.first)
        assertTrue(VideoPrefs.auto(rule.activity))
    }

    @Test fun downloadsTheVideoForThePlayer() {
        val user = user()
        synchronized(state) { user.purchased += "7563b313f3" }
        endScreen()
        // Robolectric's network is metered and downloads are Wi-Fi only by default: the first tap warns.
        tap("⬇ Скачать")
        tap("⬇ Скачать")
        waitFor(30_000) { rule.waitForIdle(); Offline.has("7563b313f3") }
        // The player takes the downloaded copy from here next time.
        assertTrue(Offline.resolveVideo(fox).startsWith("file:"))
    }

    @Test fun aPlayerErrorIsShownAndReportedToTheServer() {
        endScreen()
        // ExoPlayer does not decode here: the error comes through the listener the screen registered.
        val error = PlaybackException("Response code: 404", IOException(), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        rule.runOnUiThread { screenListeners().forEach { it.onPlayerError(error) } }
        rule.waitForText("Не получилось воспроизвести видео")
        waitFor { synchronized(state) { state.clientErrors.isNotEmpty() } }
        val report = synchronized(state) { state.clientErrors.last() }
        assertEquals("video", report["kind"]?.jsonPrimitive?.content)
        assertEquals("7563b313f3", report["film"]?.jsonPrimitive?.content)
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", report["code"]?.jsonPrimitive?.content)
    }

    /** The Player.Listeners video/ added to the player (ExoPlayer keeps them in a ListenerSet). */
    private fun screenListeners(): List<Player.Listener> {
        val player = playerView()!!.player!!
        fun field(o: Any, type: Class<*>) = generateSequence<Class<*>>(o.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }.first { type.isAssignableFrom(it.type) }
            .apply { isAccessible = true }.get(o)!!
        val holders = field(field(player, ListenerSet::class.java), CopyOnWriteArraySet::class.java) as Set<*>
        return holders.map { h -> h!!.javaClass.getDeclaredField("listener").apply { isAccessible = true }.get(h) }
            .filterIsInstance<Player.Listener>().filter { it.javaClass.name.startsWith("pro.lorsavel.app.video") }
    }
}
