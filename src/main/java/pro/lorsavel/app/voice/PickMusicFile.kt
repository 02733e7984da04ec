/*
 * Uploads an audio file picked by the user and waits for the server to process it, reporting
 * progress through the shared upNote text. It copies the content into a cache file, sends it as
 * multipart with a title, then polls the user's track list until the new track is ready or has
 * failed. Any exception ends with an error note, and deleting the cache file is always attempted.
 */
package pro.lorsavel.app.voice

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.MusicMineList

internal suspend fun pickMusicFile(
    ctx: Context,
    uri: Uri,
    upNote: MutableState<String>,
    onMineChanged: (MusicMineList) -> Unit,
    expanded: MutableState<String>
) {
    try {
        upNote.value = "Загружаю…"
        // Falls back to the default name when the query gives no cursor, no row or no display-name
        // column.
        val name = ctx.contentResolver.query(uri, null, null, null, null)?.use {
            val col = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (it.moveToFirst() && col >= 0) it.getString(col) else null
        } ?: "Моя мелодия"
        // Copy the picked content into a temporary cache file for upload.
        val file = withContext(Dispatchers.IO) {
            val target = File(ctx.cacheDir, "up_music.bin")
            // If no stream can be opened, requireNotNull throws, and the catch turns that into an
            // error note.
            requireNotNull(ctx.contentResolver.openInputStream(uri)).use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            target
        }
        val mediaType = "audio/*".toMediaType()
        val part = MultipartBody.Part.createFormData(
            "file", name, file.asRequestBody(mediaType)
        )
        // For example, "song.final.mp3" becomes "song.final", and a name with no dot stays whole,
        // all capped at 60 characters.
        val title = name.substringBeforeLast('.').take(60)
        val track = Api.service.musicMineUpload(part, title.toRequestBody("text/plain".toMediaType()))
        upNote.value = "Обрабатываю мелодию… это занимает до пары минут"
        // Poll the server until the uploaded track is processed, giving up after 60 attempts.
        var ready = false
        // 60 rounds at 2 seconds each gives up after about two minutes.
        for (i in 0 until 60) {
            delay(2000)
            val list = Api.service.musicMine()
            val t = list.tracks.firstOrNull { it.id == track.id }
            if (t?.state == "ready") {
                onMineChanged(list)
                upNote.value = "Готово — мелодия добавлена"
                expanded.value = "mine"
                ready = true; break
            }
            if (t?.state == "error") {
                // A blank server message is replaced by the default text.
                upNote.value = t.error.ifBlank { "Не удалось обработать файл" }
                onMineChanged(list)
                // Setting this flag here only stops the timeout note from overwriting the error.
                ready = true
                break
            }
        }
        if (!ready) upNote.value = "Обработка затянулась, попробуйте позже"
    } catch (e: Exception) {
        upNote.value = "Не получилось загрузить: " + Api.errorText(e)
    } finally {
        runCatching { File(ctx.cacheDir, "up_music.bin").delete() }
    }
}
