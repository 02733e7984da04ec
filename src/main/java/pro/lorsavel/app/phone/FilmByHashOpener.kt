/*
 * Asks the films endpoint for at most one film with this hash and opens the first result.
 */
package pro.lorsavel.app.phone

import android.widget.Toast
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film

/** Открывает диафильм по его hash; при ошибке показывает тост. */
internal class FilmByHashOpener(
    private val activity: MainActivity,
    private val hash: String,
) {
    suspend fun open() {
        // Any exception and an empty list both become null, so both end in the toast.
        val film = runCatching { Api.service.films(limit = 1, hashes = hash).films.firstOrNull() }.getOrNull()
        if (film != null) activity.openFilm(film) else {
            Toast.makeText(activity, "Не удалось открыть диафильм", Toast.LENGTH_SHORT).show()
        }
    }
}
