/*
 * Starts a full offline download of a film. It first refreshes the subscription flag from the
 * current user, then loads the film details. It also reports whether the film was bought.
 */
package pro.lorsavel.app.video

import android.content.Context
import android.widget.Toast

import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.MeResponse
import pro.lorsavel.app.data.Offline

internal suspend fun downloadFilm(context: Context, filmId: String) {
    // Сначала обновляем признак подписки, затем загружаем сведения о фильме
    val meUser = runCatching { Api.service.me().user }.getOrNull()
    // If the user request fails, hasSub keeps its old value and the film counts as not purchased.
    if (meUser != null) Offline.hasSub = meUser.hasSub
    val film = runCatching { Offline.filmOf(Api.service.filmDetail(filmId)) }.getOrNull()
    // Any failure in filmDetail or filmOf gives null here.
    if (film == null) {
        Toast.makeText(context, "Не удалось начать скачивание", Toast.LENGTH_SHORT).show()
        return
    }
    // Куплен ли фильм — по спискам покупок (своих и семейных)
    val purchased = meUser != null &&
        (meUser.purchased.contains(filmId) || meUser.familyPurchased.contains(filmId))
    Offline.start(film, full = true, purchased = purchased)
}
