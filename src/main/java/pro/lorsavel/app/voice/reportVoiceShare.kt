/*
 * Sends a complaint about a shared voice-over, reading the reason from why at call time.
 */
package pro.lorsavel.app.voice

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api

/**
 * Отправляет жалобу на общую озвучку по её токену с причиной из [why].
 * Сбой запроса игнорируется.
 */
internal suspend fun reportVoiceShare(token: String, why: MutableState<String>) {
    runCatching {
        Api.service.voiceShareReport(token, why.value)
    }
}
