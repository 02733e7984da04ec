/*
 * Runs before a film action: online it overlays fresh video and access fields from the film detail
 * onto the given film, and offline it uses the film unchanged. The result then either sets
 * cartoonLocked on the activity or is passed to action, never both.
 */
package pro.lorsavel.app.phone

import android.widget.Toast
import java.util.concurrent.CancellationException
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.CartoonAccess
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.Offline

/**
 * Проверка доступа к диафильму перед действием: онлайн берёт актуальные данные
 * с сервера, при отказе в доступе включает блокировку.
 */
internal class FilmAccessChecker(
    private val film: Film,
    private val activity: MainActivity,
    private val action: (Film) -> Unit,
) {
    suspend fun check() {
        // Read once, so the same flag picks the data source and is passed to
        // CartoonAccess.allowed.
        val online = Offline.online()
        try {
            // Онлайн обновляем из детали фильма видео и признаки доступа,
            // остальные поля карточки сохраняем.
            val checkedFilm = if (online) {
                Api.service.filmDetail(film.id).let { detail ->
                    film.copy(
                        videoUrl = detail.videoUrl,
                        videoAccess = detail.videoAccess,
                        filmType = detail.filmType,
                        fullPlusOnly = detail.fullPlusOnly,
                        access = detail.access,
                    )
                }
            } else {
                film
            }
            if (!CartoonAccess.allowed(checkedFilm.filmType, checkedFilm.fullPlusOnly, checkedFilm.access, online)) {
                activity.cartoonLocked = true
            } else {
                // Receives the refreshed copy, so the action sees the server's videoUrl and
                // access.
                action(checkedFilm)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation does not show the failure toast.
            throw e
        } catch (_: Exception) {
            Toast.makeText(activity, "Не удалось проверить доступ. Попробуйте ещё раз.", Toast.LENGTH_SHORT).show()
        }
    }
}
