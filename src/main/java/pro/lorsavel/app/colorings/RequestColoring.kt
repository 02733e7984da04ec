/*
 * Asks the server to prepare colorings for a film on behalf of an anonymous guest, and reports the
 * outcome through the passed Compose states.
 */
package pro.lorsavel.app.colorings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film

suspend fun requestColoring(
    context: Context,
    film: Film,
    busyState: MutableState<Boolean>,
    requestSentState: MutableState<Boolean>,
    statusState: MutableState<String?>,
    refreshState: MutableIntState
) {
    // Returns at once while a call is running or after a request was already sent, so taps cannot
    // send duplicates.
    if (busyState.value || requestSentState.value) return
    busyState.value = true
    // Clears any earlier error before the new attempt.
    statusState.value = null
    try {
        val preferences = context.getSharedPreferences("coloring-requests", Context.MODE_PRIVATE)
        // Anonymous guest id, generated once and kept in preferences
        val guest =
            preferences.getString("guest", null) ?: UUID.randomUUID().toString().replace("-", "")
                .also {
                    // The id is stored only when it is first created, so later calls reuse it.
                    preferences.edit().putString("guest", it).apply()
                }
        // A "sent" reply marks the request as done, "available" bumps the refresh counter so
        // observers reload, and any other reply raises an error shown as status.
        when (Api.service.requestColorings(film.id, guest).status) {
            "sent" -> requestSentState.value = true
            "available" -> refreshState.value += 1
            else -> error("Неизвестный ответ сервера")
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of reporting an error.
        throw e
    } catch (e: Exception) {
        statusState.value = Api.errorText(e)
    } finally {
        // Runs after success, failure and cancellation alike.
        busyState.value = false
    }
}
