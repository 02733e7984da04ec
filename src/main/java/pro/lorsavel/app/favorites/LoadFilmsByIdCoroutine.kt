package pro.lorsavel.app.favorites

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.VoiceSavedItem

/** Параллельно загружает все фильмы из трёх источников и заполняет [byId]. */
internal suspend fun CoroutineScope.fillFilmsById(
    vh: List<String>, hashes: List<String>,
    saved: List<VoiceSavedItem>,
    byId: HashMap<String, Film>
) {
    (vh + hashes + saved.map { it.filmHash }).distinct().chunked(100)
        .map { chunk -> async { loadFilms(chunk) } }
        .forEach { it.await().forEach { film -> byId[film.id] = film } }
}
