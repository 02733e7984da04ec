/*
 * Records mono AAC audio at 44.1 kHz and 128 kbps from the microphone into a cache file named
 * after the given number. Call start, then stop. stop hands back the file only if the recorder
 * stopped cleanly and wrote more than 1500 bytes. release drops an active recorder without
 * returning anything.
 */
package pro.lorsavel.app.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

internal class Recorder(private val context: Context) {
    private var rec: MediaRecorder? = null
    var file: File? = null
        private set

    fun start(n: Int): Boolean {
        // Any earlier file for the same number is deleted before recording starts.
        val f = File(context.cacheDir, "voice_$n.m4a").apply { delete() }
        return try {
            // From API 31 the Context constructor is used; older devices fall back to the
            // deprecated no-argument one.
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            rec = r // so that the release below frees it if prepare or start throws
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1); r.setAudioSamplingRate(44100); r.setAudioEncodingBitRate(128_000)
            r.setOutputFile(f.absolutePath); r.prepare(); r.start()
            rec = r; file = f; true
        } catch (_: Exception) { release(); false }
    }
    fun stop(): File? {
        // Clearing rec first means a repeated stop or release sees nothing to stop.
        val r = rec ?: return null; rec = null
        var ok = true
        try { r.stop() } catch (_: Exception) { ok = false }      // если stop() бросил исключение, файл не возвращаем
        runCatching { r.release() }
        // A file of 1500 bytes or fewer yields null, as does a failed stop.
        return file?.takeIf { ok && it.length() > 1500 }
    }
    fun release() { rec?.let { runCatching { it.stop() }; runCatching { it.release() } }; rec = null }
}
