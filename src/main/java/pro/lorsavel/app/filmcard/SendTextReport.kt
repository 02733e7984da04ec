/*
 * Submits a free-text report about a film, showing a toast either way and closing the caller's
 * dialog only on success.
 */
package pro.lorsavel.app.filmcard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.TextReportBody
import retrofit2.HttpException

internal suspend fun sendTextReport(
    filmId: String,
    text: String,
    context: Context,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
) {
    runCatching { Api.service.reportText(TextReportBody(filmId, text)).also { if (!it.isSuccessful) throw HttpException(it) } }
        .onSuccess {
            Toast.makeText(context, "Спасибо! Сообщение отправлено", Toast.LENGTH_LONG).show()
            onClose()
        }.onFailure { e -> Toast.makeText(context, Api.errorText(e), Toast.LENGTH_LONG).show() }
    // Cleared after both outcomes, so the caller can send again.
    busy.value = false
}
