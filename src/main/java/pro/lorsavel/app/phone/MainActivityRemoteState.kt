/*
 * Runs an endless loop in the lifecycle scope that every 400 ms reads the music volume as a
 * percentage, the sat value, and the reader font. It then pushes them through RemoteReceiver. The
 * last successfully sent snapshot and its time decide whether a tick sends anything.
 */
package pro.lorsavel.app.phone

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.lorsavel.app.remote.RemoteReceiver
import pro.lorsavel.app.ui.RemoteMedia

/**
 * Раз в 400 мс отправляет через RemoteReceiver громкость, sat (читателя или голосового ввода)
 * и шрифт читателя.
 */
fun MainActivity.pushRemoteState() {
        lifecycleScope.launch {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            var last: List<Int?>? = null
            var lastPush = 0L
            while (true) {
                // coerceAtLeast(1) keeps the next line from dividing by zero when the stream
                // reports a max of 0.
                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                // Integer division rounds down, so volume 8 of 15 gives 800 / 15 = 53.
                val pct = am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max
                val r = reader
                val sat = r?.sat ?: RemoteMedia.voiceSat
                // Третье значение всегда пустое.
                val comf: Int? = null
                val font = r?.fontFamily
                // Lists compare by value, so a change in any one of the four entries makes the
                // snapshot differ from last.
                val snapshot = listOf(pct, sat, comf, font)
                val now = SystemClock.elapsedRealtime()
                // Изменение отправляется сразу, без изменений -- повтор раз в 20 с; запоминается
                // только успешная отправка.
                if (snapshot != last || now - lastPush > 20000) {
                    // A failed push leaves last and lastPush unchanged, so the next tick, 400 ms
                    // later, tries again.
                    if (RemoteReceiver.pushState(
                        vol = pct,
                        sat = sat,
                        br = comf,
                        font = font)) {
                        last = snapshot; lastPush = now
                    }
                }
                delay(400)
            }
        }
    }
