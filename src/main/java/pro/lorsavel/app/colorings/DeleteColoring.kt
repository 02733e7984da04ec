/*
 * Deletes one coloring sheet of a film on the server. The busy flag is held during the call, the
 * refresh counter is bumped on success, and a fixed status message is set on any failure.
 */
package pro.lorsavel.app.colorings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import retrofit2.HttpException

suspend fun deleteColoring(
    film: Film,
    sheet: ColoringSheet,
    busyState: MutableState<Boolean>,
    refreshState: MutableIntState,
    statusState: MutableState<String?>
) {
    busyState.value = true
    try {
        val response = Api.service.deleteColoring(film.id, sheet.id)
        if (!response.isSuccessful) {
            // The error body is closed before throwing so its resources are released. The
            // HttpException then falls to the generic handler below.
            response.errorBody()?.close()
            throw HttpException(response)
        }
        refreshState.value += 1
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failed delete.
        throw e
    } catch (e: Exception) {
        statusState.value = "Не удалось удалить раскраску"
    } finally {
        busyState.value = false
    }
}
