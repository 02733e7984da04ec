/*
 * Creates a share link for a film's voice-over. On success it saves the name, reports the link
 * through onChanged, opens the system share sheet and dismisses; on failure it shows the error and
 * clears busy.
 */
package pro.lorsavel.app.voice

import android.content.Context
import android.content.Intent
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.VoiceShareInfo

/**
 * Создаёт ссылку на озвучку фильма, запоминает имя рассказчика в SharedPreferences,
 * передаёт результат в [onChanged] и открывает системный диалог «Поделиться».
 */
internal suspend fun createVoiceShare(
    film: Film,
    name: androidx.compose.runtime.MutableState<String>,
    prefs: android.content.SharedPreferences,
    onChanged: (VoiceShareInfo) -> Unit,
    onDismiss: () -> Unit,
    ctx: Context,
    err: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching {
        // Blank or whitespace-only input, such as "  ", is sent as "Друг".
        val finalName = name.value.trim().ifBlank { "Друг" }
        Api.service.voiceShareCreate(film.id, finalName)
    }
        .onSuccess { info ->
            prefs.edit().putString("name", name.value.trim()).apply()
            onChanged(info)
            // The plain-text message embeds the film title and the link the server returned.
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    "Послушай диафильм «${film.title}» с моей озвучкой: ${info.url}",
                )
            }
            // Ошибка запуска диалога игнорируется.
            runCatching { ctx.startActivity(Intent.createChooser(send, "Поделиться озвучкой")) }
            // Dismiss runs even when the chooser fails to launch.
            onDismiss()
        }
        .onFailure {
            err.value = parseFail(it).message
            busy.value = false
        }
}
