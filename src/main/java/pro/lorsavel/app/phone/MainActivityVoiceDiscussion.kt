/*
 * Requests the discussion for the voice screen's film and offers it only if the screen still shows
 * that film and the thread is non-empty. Other errors become a toast.
 */
package pro.lorsavel.app.phone

import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlin.Pair
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film

/** Если к диафильму голосового экрана есть вопросы -- предлагает их. */
suspend fun MainActivity.offerVoiceDiscussion(vs: Pair<Film,String>) {
                    try {
                        val thread = Api.service.discussion(vs.first.id)
                        // Экран мог закрыться, пока ждали ответа: тогда просто ничего не делаем.
                        if (voiceScreen?.first?.id == vs.first.id && (thread.count > 0)) setDiscussionFilm(vs.first)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops instead of showing the
                        // toast.
                        throw e
                    } catch (e: Exception) {
                        Toast.makeText(this, "Не удалось загрузить вопросы. Их можно открыть из карточки диафильма.", Toast.LENGTH_LONG).show()
                    }
}
