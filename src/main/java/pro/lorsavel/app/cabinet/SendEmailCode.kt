/*
 * Asks the server to email a login code to the typed address. On success it marks the code as sent
 * so verification can follow. Any error becomes the status text, and busy is cleared afterwards.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.EmailRequestBody

suspend fun sendEmailCode(
    typed: String,
    codeSent: MutableState<Boolean>,
    email: MutableState<String>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = runCatching { Api.service.authEmailRequest(EmailRequestBody(typed)) }
    if (result.isSuccess) {
        codeSent.value = true
        // The message shows the trimmed email state, not the typed argument.
        status.value = "Код отправлен на ${email.value.trim()}"
    }
    result.exceptionOrNull()?.let { status.value = "Не получилось отправить код: ${Api.errorText(it)}" }
    busy.value = false
}
