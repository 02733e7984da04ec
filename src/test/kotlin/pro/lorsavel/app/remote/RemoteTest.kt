package pro.lorsavel.app.remote

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.RemoteSend
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.tvhome.tvMode
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText

/** The TV side running in MainActivity against the stub; the phone side through its pieces. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class RemoteTest {
    init {
        Stub.server
        System.setProperty("stub.remote.hold.ms", "1000")
        tvMode()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun aPhonePairedWithTheTvsCodeSendsOkAndASearch() {
        rule.waitForText("Смотреть диафильм")
        waitFor { RemoteReceiver.code.value != null }
        val code = RemoteReceiver.code.value!!
        rule.waitForText("Пульт: $code")
        val hero = rule.activity.catalogVmRef!!.filmOfDay.value!!

        val view = rule.activity.window.decorView
        val scope = CoroutineScope(Dispatchers.Main)
        val effCode = mutableStateOf(code)
        val online = mutableStateOf(false)
        val note = mutableStateOf("")
        val kick = mutableStateOf(0)
        RemoteKeyHandler(view, scope, effCode, online, note, kick)("ok")
        waitFor { rule.activity.filmCard != null }
        assertEquals(hero.id, rule.activity.filmCard!!.id)

        remoteScreenSend(view, scope, effCode, online, note, kick, RemoteSend(text = "Ёжик"))
        waitFor { rule.activity.filmCard == null && "Ёжик и звёздная тропинка" in rule.texts() && "Все диафильмы" !in rule.texts() }
        assertEquals("", note.value)

        // The TV pushes its volume; the phone's status shows it.
        val am = rule.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        val pct = 3 * 100 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        waitFor {
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
            runBlocking { Api.service.remoteStatus(code) }.state.vol == pct
        }
    }
}
