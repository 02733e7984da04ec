/*
 * A film's discussion questions as both question screens (DiscussionScreen, TvDiscussionScreen)
 * load them: the response, the loading and failure flags, the retry counter and the shown
 * question's index. rememberDiscussionQuestions keys all of it on film.id, so opening another film
 * starts fresh, and loads again whenever retry is bumped.
 */
package pro.lorsavel.app.discussion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.DiscussionResponse
import pro.lorsavel.app.data.Film

internal class DiscussionQuestions(
    // Saveable, so the index survives recreation; it can then exceed a freshly loaded list, which
    // is why it is clamped after each load.
    val questionIndex: MutableIntState,
) {
    var response by mutableStateOf<DiscussionResponse?>(null)
    var loading by mutableStateOf(true)
    var failed by mutableStateOf(false)
    // Incrementing this restarts the questions effect, because it is one of that effect's keys.
    var retry by mutableIntStateOf(0)

    suspend fun load(filmId: String) {
        // Reset on every run so a retry shows the spinner again, even though the previous response
        // is still held.
        loading = true; failed = false
        try {
            response = Api.service.discussion(filmId)
            // Example: a saved index of 5 and 3 questions gives lastIndex 2, so the index becomes
            // 2. With no questions, lastIndex is -1, coerceAtLeast(0) makes it 0, and 0..0 is a
            // valid range.
            questionIndex.intValue = questionIndex.intValue.coerceIn(0, (response?.visibleQuestions?.lastIndex ?: 0).coerceAtLeast(0))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed = true
        } finally { loading = false }
    }
}

@Composable
internal fun rememberDiscussionQuestions(film: Film): DiscussionQuestions {
    val questionIndex = rememberSaveable(film.id) { mutableIntStateOf(0) }
    val questions = remember(film.id) { DiscussionQuestions(questionIndex) }
    LaunchedEffect(film.id, questions.retry) { questions.load(film.id) }
    return questions
}
