/*
 * Starts a server-side video build for the film and polls its status while updating a progress
 * label. It then opens the finished video through a view intent, or shows a toast with an error.
 * The label state is cleared at the end on every path.
 */
package pro.lorsavel.app.voice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film

internal suspend fun buildVoiceVideo(
    film: Film,
    context: Context,
    videoText: MutableState<String?>,
) {
    videoText.value = "Готовлю видео…"
    try {
        var st = Api.service.voiceVideoStart(film.id)
        // Poll the server until the video build leaves the running state
        while (st.state == "running") {
            // Progress is a fraction, so 0.42 shows as 42%.
            videoText.value = "Готовлю видео… ${(st.progress * 100).toInt()}%"
            // Waits 2.5 seconds between status requests.
            delay(2500)
            st = Api.service.voiceVideoStatus(film.id)
        }
        // A done state with a blank url still counts as a failure.
        if (st.state == "done" && st.url.isNotBlank()) {
            runCatching {
                // The NEW_TASK flag lets a non-activity context start the viewer, and runCatching
                // drops errors such as no app being able to handle the intent.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(Api.host("https://slides.example/").trimEnd('/') + st.url),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        } else {
            // The server's error text is used when present, and a generic message covers a blank
            // one.
            Toast.makeText(
                context,
                st.error.ifBlank { "Не получилось собрать видео" },
                Toast.LENGTH_LONG,
            ).show()
        }
    } catch (e: CancellationException) {
        throw e // the screen left: no failure to report
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Не получилось собрать видео: ${Api.errorText(e)}",
            Toast.LENGTH_LONG,
        ).show()
    } finally {
        // Runs after success, failure or exception, so the progress label never lingers.
        videoText.value = null
    }
}
