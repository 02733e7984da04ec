/*
 * Resolves a tale gift to a film: the id from the gift URL is searched through the API, only an
 * exact id match reaches onOpenFilm, and progress and failure go to two Compose states.
 */
package pro.lorsavel.app.tales

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film

suspend fun openGiftFilm(
    gift: TaleGift,
    onOpenFilm: (Film) -> Unit,
    giftOpening: MutableState<Boolean>,
    giftError: MutableState<String?>,
) {
    giftOpening.value = true
    giftError.value = null
    try {
        val filmId = taleGiftFilmId(gift.url)
        if (filmId == null) {
            error("Invalid gift link")
        }
        val film = Api.service.films(hashes = filmId).films.find { it.id == filmId }
        if (film == null) {
            error("Gift not found")
        }
        onOpenFilm(film)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        giftError.value = "Не удалось открыть диафильм. Попробуйте ещё раз."
    } finally {
        giftOpening.value = false
    }
}
