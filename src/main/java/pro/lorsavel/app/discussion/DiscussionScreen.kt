/*
 * The phone screen of a film's discussion questions, one at a time: the kind label and an "n / N"
 * counter, buttons to page, and the Диафильм+ offer when more questions are locked. The questions
 * load as on the TV (rememberDiscussionQuestions); paging follows TvDiscussionScreen.
 */
package pro.lorsavel.app.discussion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.filmcard.CardButton
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted

@Composable
fun DiscussionScreen(film: Film, onClose: () -> Unit, onOpenPlus: () -> Unit) {
    // State lives in the shared DiscussionQuestions holder, keyed on film.id, so opening another
    // film or bumping retry reloads the questions, while the saved index survives recreation.
    val discussion = rememberDiscussionQuestions(film)
    val questionIndex = discussion.questionIndex
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Empty until a load succeeds; a later failed retry leaves the earlier response, and so this
    // list, in place.
    val questions = discussion.response?.visibleQuestions.orEmpty()
    // The offer needs both flags. A locked response with restCount 0 (or null) shows no offer and
    // no "more by subscription" text.
    val hasMore = discussion.response?.locked == true && (discussion.response?.restCount ?: 0) > 0

    fun page(delta: Int) {
        // Example: with 3 questions at index 2, page(1) gives 3, which is clamped to lastIndex 2.
        // With no questions, lastIndex -1 becomes 0, so the range 0..0 stays valid.
        questionIndex.intValue = (questionIndex.intValue + delta).coerceIn(0, questions.lastIndex.coerceAtLeast(0))
        // scrollTo suspends, so it runs in the composition's scope; it resets the scroll so the
        // new question starts at its top.
        scope.launch { scrollState.scrollTo(0) }
    }

    // The empty pointerInput keeps taps from reaching the screen under it.
    Column(
        Modifier.fillMaxSize().background(bg).pointerInput(Unit) {}.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Clip comes before clickable, so the press ripple follows the rounded shape.
        Row(
            Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClose).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = ComposableSingletonsDiscussionScreenKt.backButtonContent,
        )
        Text("${film.title} · Вопросы", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // With no question at the index, as while loading or on an empty list, the label falls
            // back to the same text as questionKindLabel's default.
            Text(questions.getOrNull(questionIndex.intValue)?.let { questionKindLabel(it.kind) } ?: "Обсудим вместе", color = muted, fontSize = 15.sp)
            // The counter is 1-based, so index 0 of 4 reads "1 / 4".
            Text(if (questions.isEmpty()) "" else "${questionIndex.intValue + 1} / ${questions.size}", color = beam, fontSize = 15.sp)
        }
        // weight(1f) gives this box all the height left over, which keeps the buttons below it at
        // the bottom.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.CenterStart) {
            // Loading is checked first, so during a retry the spinner replaces both the old
            // question and the failure text.
            when {
                discussion.loading -> CircularProgressIndicator(color = beam)
                discussion.failed -> Text("Не удалось загрузить вопросы. Проверьте подключение и попробуйте ещё раз.", color = ink, fontSize = 20.sp)
                // The else branch is reached only with a non-empty list, and the index is kept in
                // range by load and page, so questions[index] is valid there.
                questions.isEmpty() -> Text(
                    if (hasMore) "Дополнительные вопросы доступны по подписке Диафильм+." else "Для этого диафильма вопросов пока нет.",
                    color = ink, fontSize = 20.sp,
                )
                else -> Text(
                    questions[questionIndex.intValue].q,
                    modifier = Modifier.fillMaxWidth().verticalScroll(scrollState),
                    color = ink, fontSize = 24.sp, lineHeight = 32.sp,
                )
            }
        }
        if (discussion.failed) {
            // retry is a key of the loading effect, so incrementing it runs load again.
            CardButton("Повторить загрузку вопросов", modifier = Modifier.fillMaxWidth(), click = { discussion.retry++ })
        }
        // Paging buttons appear only with at least two questions and a finished, successful load.
        if (questions.size > 1 && !discussion.loading && !discussion.failed) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CardButton("‹ Предыдущий", Modifier.weight(1f), click = { page(-1) })
                CardButton("Следующий ›", Modifier.weight(1f), click = { page(1) })
            }
        }
        if (hasMore && !discussion.loading && !discussion.failed) {
            // The count comes straight from restCount.
            CardButton("Ещё ${discussion.response?.restCount} вопроса — Диафильм+", modifier = Modifier.fillMaxWidth(), height = 42.dp, click = onOpenPlus)
        }
    }
}
