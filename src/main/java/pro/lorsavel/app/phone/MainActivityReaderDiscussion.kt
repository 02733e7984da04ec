/*
 * Fetches the film's discussion thread and offers it only if the reader still shows that film at
 * its last slide; errors other than cancellation become a toast.
 */
package pro.lorsavel.app.phone

import android.widget.Toast
import java.util.concurrent.CancellationException
import pro.lorsavel.app.data.Api

/** Если читатель открыт на последнем слайде, а к диафильму есть вопросы -- предлагает изучить их. */
suspend fun MainActivity.fetchReaderDiscussion(open: MainActivity.ReaderState) {
    try {
        Api.service.discussion(open.film.id).let { thread ->
            val cur = reader
            // With total 12 the last slide is index 11. A reader that was closed or switched to
            // another film during the request fails the id check, so nothing is offered.
            if (cur?.film?.id == open.film.id && cur.index == cur.total - 1 && (thread.count > 0)) {
                setDiscussionFilm(open.film)
            }
        }
    } catch (e: CancellationException) {
        // Rethrowing lets the coroutine cancel normally instead of showing the error toast.
        throw e
    } catch (e: Exception) {
        Toast.makeText(this, "Не удалось загрузить вопросы. Попробуйте перелистнуть ещё раз.", Toast.LENGTH_LONG).show()
    } finally {
        // Флаг сбрасывается, только если читатель всё ещё открыт на запрошенном диафильме.
        if (reader?.film?.id == open.film.id) reader = reader?.copy(discussionOffered = false)
    }
}
