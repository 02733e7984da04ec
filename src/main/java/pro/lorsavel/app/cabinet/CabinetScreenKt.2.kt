/*
 * Helpers for the cabinet film list, kept in Compose MutableState. One draws a tile by index, and
 * the others launch work on the given coroutine scope. Most actions follow one pattern: return at
 * once if the busy flag is set, set it, clear pendingId, and update renderedFilms inside try. On
 * failure they show a toast, using a fixed fallback when the exception has no message. Then
 * finally clears the flag so the next call can run. Actions that edit the list in place also take
 * prevFilms and write it back on failure. The busy check runs on the caller's thread before
 * launch, so repeated taps during a request are ignored.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.ui.FilmTile

// One tile of the film row; large tiles are wider.
@Composable
private fun renderFilmItem(
    onFilmClick: (Film) -> Unit,
    large: Boolean,
    renderedFilms: MutableState<List<Film>>,
    scope: LazyItemScope,
    index: Int,
) {
    // Reading renderedFilms.value during composition subscribes this item, so it recomposes
    // whenever the list is replaced; index must be below the current list size.
    val film = renderedFilms.value[index]
    FilmTile(
        film = film,
        onClick = { onFilmClick(film) },
        modifier = Modifier.width(if (large) 180.dp else 150.dp),
        large = large,
    )
}

private fun refreshFilms(
    requestScope: CoroutineScope,
    refreshBusy: MutableState<Boolean>,
    pendingId: MutableState<String?>,
    renderedFilms: MutableState<List<Film>>,
) {
    if (refreshBusy.value) return
    refreshBusy.value = true
    pendingId.value = null
    requestScope.launch {
        try {
            // The list is emptied before the request starts. On failure it stays empty, because
            // the catch only shows a toast.
            renderedFilms.value = emptyList()
            val freshFilms = ApiClient.listCabinet().items.map { it.toCabinetFilm() }
            renderedFilms.value = freshFilms
        } catch (e: Exception) {
            App.toast(e.message ?: "Не удалось обновить список")
        } finally {
            refreshBusy.value = false
        }
    }
}

private fun submitUpdate(
    requestScope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    pendingId: MutableState<String?>,
    renderedFilms: MutableState<List<Film>>,
) {
    if (isSubmitting.value) return
    isSubmitting.value = true
    pendingId.value = null
    requestScope.launch {
        try {
            val cabinet = ApiClient.loadProfile()
            // A null profile counts as not connected: null?.connected ?: false gives false, and
            // error() throws an IllegalStateException whose message becomes the toast, so the list
            // is never fetched.
            if (!(cabinet?.connected ?: false)) error("Клуб не подключен")
            val freshFilms = ApiClient.listCabinet().items.map { it.toCabinetFilm() }
            renderedFilms.value = freshFilms
        } catch (e: Exception) {
            App.toast(e.message ?: "Не удалось обновить список")
        } finally {
            isSubmitting.value = false
        }
    }
}

private fun submitSubId(
    requestScope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    pendingId: MutableState<String?>,
    renderedFilms: MutableState<List<Film>>,
    prevFilms: MutableState<List<Film>>,
    filmId: String,
) {
    if (isSubmitting.value) return
    isSubmitting.value = true
    pendingId.value = null
    requestScope.launch {
        try {
            BillingOrbit.logout(filmId)
            // This runs only if logout returned without throwing. Only the entry whose id equals
            // filmId is copied; for ids [a, b] and filmId b, only b gets inSubId = false.
            val updated = renderedFilms.value.map {
                if (it.id == filmId) it.copy(inSubId = false)
                else it
            }
            renderedFilms.value = updated
        } catch (e: Exception) {
            // Writes back whatever snapshot the caller stored in prevFilms before this call; this
            // helper never fills it.
            renderedFilms.value = prevFilms.value
            App.toast(e.message ?: "Не удалось отписать от подписки")
        } finally {
            isSubmitting.value = false
        }
    }
}

private fun submitEmail(
    requestScope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    pendingId: MutableState<String?>,
    renderedFilms: MutableState<List<Film>>,
    prevFilms: MutableState<List<Film>>,
    filmId: String,
) {
    if (isSubmitting.value) return
    isSubmitting.value = true
    pendingId.value = null
    requestScope.launch {
        try {
            // Only the matching film gets onCloud = true; all other entries are kept as they are.
            val updated = renderedFilms.value.map {
                if (it.id == filmId) it.copy(onCloud = true)
                else it
            }
            renderedFilms.value = updated
        } catch (e: Exception) {
            renderedFilms.value = prevFilms.value
            App.toast(e.message ?: "Не удалось отправить на почту")
        } finally {
            isSubmitting.value = false
        }
    }
}

private fun submitRemove(
    requestScope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    pendingId: MutableState<String?>,
    renderedFilms: MutableState<List<Film>>,
) {
    if (isSubmitting.value) return
    isSubmitting.value = true
    pendingId.value = null
    requestScope.launch {
        try {
            // The list is not changed locally; it is replaced by a fresh server listing.
            val freshFilms = ApiClient.listCabinet().items.map { it.toCabinetFilm() }
            renderedFilms.value = freshFilms
        } catch (e: Exception) {
            App.toast(e.message ?: "Не удалось удалить из кабинета")
        } finally {
            isSubmitting.value = false
        }
    }
}

private fun submitCancel(
    requestScope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    pendingId: MutableState<String?>,
    renderedFilms: MutableState<List<Film>>,
    prevFilms: MutableState<List<Film>>,
) {
    if (isSubmitting.value) return
    isSubmitting.value = true
    pendingId.value = null
    requestScope.launch {
        try {
            val updated = renderedFilms.value.map {
                // Every film in the list is changed, not only one, so each one loses inSubId and
                // gets onCloud = true.
                it.copy(inSubId = false, onCloud = true)
            }
            renderedFilms.value = updated
        } catch (e: Exception) {
            renderedFilms.value = prevFilms.value
            App.toast(e.message ?: "Не удалось отменить покупку")
        } finally {
            isSubmitting.value = false
        }
    }
}

private fun submitDevice(
    requestScope: CoroutineScope,
    logoutRequestBusy: MutableState<Boolean>,
    authenticated: MutableState<Boolean>,
    deviceId: String,
) {
    requestScope.launch {
        // Unlike the other actions, the busy check runs inside the launched coroutine, and this
        // function never resets the flag.
        if (logoutRequestBusy.value) return@launch
        logoutRequestBusy.value = true
        authenticated.value = false
    }
}
