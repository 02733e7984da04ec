/*
 * Uses the target's id as the hash query and opens only a returned film whose id matches it.
 */
package pro.lorsavel.app.phone

import android.widget.Toast
import java.util.concurrent.CancellationException
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.promos.PromoTarget

/** Загружает диафильм по id/hash из PromoTarget.Film и открывает его. */
internal class PromoFilmOpener(private val target: PromoTarget, private val activity: MainActivity) {
    suspend fun open() {
        try {
            // A target that is not a Film fails this cast and ends in the generic toast.
            val film = target as PromoTarget.Film
            activity.openFilm(Api.service.films(limit = 1, hashes = film.id).films
                .firstOrNull { it.id == film.id } ?: error("Film not found"))
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates rather than showing the toast.
            throw e
        } catch (_: Exception) {
            Toast.makeText(
                activity,
                "Не удалось открыть диафильм. Проверьте подключение и попробуйте ещё раз.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
