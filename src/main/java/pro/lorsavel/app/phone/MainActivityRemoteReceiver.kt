/*
 * Starts RemoteReceiver.run in the activity's lifecycle scope and passes it one callback per
 * remote command, each writing straight into activity state. Keys are injected, and voice queries
 * are sent to the catalog search. Seek values set the reader's sat, volume is mapped onto the
 * music stream, and font values replace the reader's font family.
 */
package pro.lorsavel.app.phone

import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pro.lorsavel.app.remote.RemoteReceiver
import pro.lorsavel.app.ui.RemoteMedia

/** Принимает команды пульта: клавиши, голосовой поиск, sat, громкость и шрифт. */
fun MainActivity.startRemoteReceiver() {
        // lifecycleScope ties the receiver to the activity, so it stops when the activity's
        // lifecycle is destroyed.
        lifecycleScope.launch {
            // A voice query is dropped while catalogVmRef is null. Volume is a 0..100 percent
            // rounded to the nearest stream step, so 50 with a max of 15 gives (750 + 50) / 100 =
            // 8. Font values are clamped to 0..3 and ignored when no reader is open.
            RemoteReceiver.run(onKey = { code -> injectRemoteKey(code) }, onText = { q ->
                val cat = catalogVmRef ?: return@run
                // Поверх каталога открыт голосовой экран записи: поиск не запускается.
                if (voiceScreen?.second == "record") return@run
                closeScreensOverCatalog()
                cat.setQueryDraft(q)
                cat.submitSearch()
                RemoteMedia.searchTick.value++
            }, onSat = { v ->
                val open = reader
                // В читателе значение ограничивается 0..200; на голосовом экране передаётся как есть.
                if (open != null) reader = open.copy(sat = v.coerceIn(0, 200))
                else if (voiceScreen != null) RemoteMedia.satSet?.invoke(v)
            }, onVol = { v -> val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                am.setStreamVolume(AudioManager.STREAM_MUSIC, (v.coerceIn(0, 100) * max + 50) / 100, 0) },
            onFont = { v -> reader?.let { reader = it.copy(fontFamily = v.coerceIn(0, 3)) } })
        }
    }
