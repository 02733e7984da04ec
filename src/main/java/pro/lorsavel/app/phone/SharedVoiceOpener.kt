/*
 * Chains two requests, the share record and then the film by its filmHash, before handing the film
 * to withFilmAccess with a share-tagged voice screen.
 */
package pro.lorsavel.app.phone

import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import retrofit2.HttpException

/**
 * Открывает озвучку по токену ссылки: токен → диафильм, проверка доступа,
 * затем экран озвучки.
 */
internal class SharedVoiceOpener(
    private val token: String,
    private val activity: MainActivity,
) {
    suspend fun open() {
        runCatching {
            val share = Api.service.voiceShareGet(token)
            val film = Api.service.films(limit = 1, hashes = share.filmHash).films.firstOrNull()
                ?: error("film")
            // Сбрасываем побочные экраны.
            activity.reader = null
            activity.videoPlay = null
            activity.filmCard = null
            activity.blogSlug = null
            activity.showBlog = false
            activity.showFavorites = false
            activity.showCabinet = false
            activity.withFilmAccess(film) {
                // The second element tags the source, e.g. token abc gives "share:abc".
                activity.voiceScreen = it to "share:$token"
            }
        }.onFailure { e ->
            if (e is CancellationException) throw e // the activity is closing: no toast
            val msg = if (e is HttpException && e.code() == 410) {
                "Автор отозвал эту озвучку"
            } else {
                "Не удалось открыть озвучку по ссылке"
            }
            // HTTP 410 gets its own message; any other failure, a missing film included, gets the
            // generic one.
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }
}
