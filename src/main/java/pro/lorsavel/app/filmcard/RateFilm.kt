/*
 * Sends a film rating, reports the outcome in a toast, and queues the rating for later delivery
 * when the failure looks temporary.
 */
package pro.lorsavel.app.filmcard

import android.content.Context
import android.widget.Toast
import java.io.IOException
import pro.lorsavel.app.data.ActionOutbox
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.RateBody
import pro.lorsavel.app.data.RateResponse
import retrofit2.HttpException

internal suspend fun rateFilm(
    filmId: String,
    n: Int,
    onRated: (RateResponse) -> Unit,
    context: Context,
) {
    try {
        val response = Api.service.rateFilm(filmId, RateBody(n))
        // onRated runs before the thank-you toast, and only once the call returns without
        // throwing.
        onRated(response)
        Toast.makeText(context, "Спасибо! Ваша оценка: $n", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Network failures and server errors are queued to be sent later
        val transient =
            e is IOException ||
                (e is HttpException && e.code() >= 500)
        // For example, an HTTP 503 or a dropped connection is queued, while a 404 shows the error
        // text.
        if (transient) {
            ActionOutbox.enqueue("rate", filmId, n)
            Toast.makeText(context, "Оценка сохранена и уйдёт, как появится связь", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, Api.errorText(e), Toast.LENGTH_LONG).show()
        }
    }
}
