/*
 * Runs MainActivity in TV mode and finds the room it registered. It drives the phone-side pieces,
 * `RemoteKeyHandler` and `sendRemoteCommand`, with plain mutable states and the activity's decor
 * view. OK should press the hero's watch button, and a text command should search the catalog.
 * Finally, the TV's music volume must show up in the room status as a percentage.
 */
package pro.lorsavel.app.remote

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import pro.lorsavel.app.appRule
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.RemoteSend
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.tvhome.tvMode
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.RemoteRoom
import stubs.remoteRooms

/** The TV side running in MainActivity against the stub; the phone side through its pieces. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class RemoteTest {
    /**
     * `tvMode()` and the 1000 ms hold are set in `init`, before the rule below starts the
     * activity.
     */
    init {
        Stub.server
        System.setProperty("stub.remote.hold.ms", "1000")
        tvMode()
    }

    /** Rooms from earlier tests of this sandbox, so the TV's own room is told from them. */
    private val before = synchronized(Stub.server.state) { Stub.server.state.remoteRooms.keys.toSet() }

    @get:Rule val rule = appRule<MainActivity>()

    @Test fun aPhonePairedWithTheTvsCodeSendsOkAndASearch() {
        rule.waitForText("Смотреть диафильм")
        val state = Stub.server.state
        var room: RemoteRoom? = null
        waitFor {
            synchronized(state) { room = state.remoteRooms.values.firstOrNull { it.room !in before && it.lastAfter >= 0 } }
            room != null
        }
        val code = room!!.code
        rule.waitForText("Пульт: $code")
        // The hero is the catalog's film of the day; the OK key is expected to act on its button.
        val hero = rule.activity.catalogVmRef!!.filmOfDay.value!!

        val view = rule.activity.window.decorView
        val scope = CoroutineScope(Dispatchers.Main)
        val effCode = mutableStateOf(code)
        val online = mutableStateOf(false)
        val note = mutableStateOf("")
        val kick = mutableStateOf(0)
        // The phone-side key handler is invoked with "ok".
        RemoteKeyHandler(view, scope, effCode, online, note, kick)("ok")
        // OK pressed the hero's «Смотреть диафильм»: its card, or the subscription notice for a film under Диафильм+.
        waitFor { rule.activity.filmCard?.id == hero.id || rule.activity.cartoonLocked }

        sendRemoteCommand(view, scope, effCode, online, note, kick, RemoteSend(text = "Ёжик"))
        // A text search closes any card and shows the matching film in place of «Все диафильмы».
        waitFor { rule.activity.filmCard == null && "Ёжик и звёздная тропинка" in rule.texts() && "Все диафильмы" !in rule.texts() }
        // An empty note means the send raised no error.
        assertEquals("", note.value)

        // The TV pushes its volume; the phone's status shows it.
        val am = rule.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // Integer percentage of the stream maximum; for example, with a maximum of 15 it is 3 *
        // 100 / 15 = 20.
        val pct = 3 * 100 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        waitFor {
            // Runs the main looper for 400 ms per poll so the TV can push its state before the
            // status is read.
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
            runBlocking { Api.service.remoteStatus(code) }.state.vol == pct
        }
    }
}
