/*
 * Flips the film's favourite star through the server. Like a rating, a flip that fails for a
 * network or server error is queued in ActionOutbox as "fav" with the wanted state and sent later;
 * a flip that reaches the server drops any queued one.
 */
package pro.lorsavel.app.filmcard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.IOException
import pro.lorsavel.app.data.ActionOutbox
import pro.lorsavel.app.data.Api
import retrofit2.HttpException

internal suspend fun toggleFavorite(filmId: String, isFav: MutableState<Boolean>, context: Context) {
    val want = !isFav.value
    isFav.value = want
    try {
        isFav.value = Api.service.toggleFavorite(filmId).fav
        ActionOutbox.forget("fav", filmId)
    } catch (e: Exception) {
        if (e is IOException || (e is HttpException && e.code() >= 500)) {
            ActionOutbox.enqueue("fav", filmId, if (want) 1 else 0)
            Toast.makeText(context, "Избранное сохранено и обновится, как появится связь", Toast.LENGTH_SHORT).show()
        } else {
            isFav.value = !want
            Toast.makeText(context, Api.errorText(e), Toast.LENGTH_LONG).show()
        }
    }
}
