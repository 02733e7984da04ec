/*
 * Shows a TV screen of discussion questions for one film, one question at a time, beside the
 * film's artwork. The questions (rememberDiscussionQuestions) and the artwork load independently,
 * and each restarts when its retry counter is bumped. All state is keyed on film.id, so opening
 * another film starts fresh. D-pad left/right anywhere in the column pages through the questions,
 * while focus stays on the return button, which closes the screen.
 */
package pro.lorsavel.app.discussion

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.coverUrl
import pro.lorsavel.app.filmcard.CardButton
import pro.lorsavel.app.ui.NetImage
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted

@Composable
fun TvDiscussionScreen(film: Film, onClose: () -> Unit, onOpenPlus: () -> Unit) {
    // The questions' load, shared with the phone's DiscussionScreen.
    val discussion = rememberDiscussionQuestions(film)
    val response by discussion::response
    val loading by discussion::loading
    val failed by discussion::failed
    var retry by discussion::retry
    var artwork by remember(film.id) { mutableStateOf("") }
    var artworkFailed by remember(film.id) { mutableStateOf(false) }
    var artworkRetry by remember(film.id) { mutableIntStateOf(0) }
    val questionIndex = discussion.questionIndex
    val returnFocus = remember(film.id) { FocusRequester() }
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Empty while loading or after a failure, so paging, the counter and the question text must
    // all cope with an empty list.
    val questions = response?.visibleQuestions.orEmpty()
    // True only when the response is locked and restCount is positive; a null response or a null
    // restCount gives false.
    val hasMore = response?.locked == true && (response?.restCount ?: 0) > 0

    LaunchedEffect(film.id, artworkRetry) {
        // Cleared first so the spinner replaces the error while a retry is running.
        artworkFailed = false
        try {
            val detail = Api.service.filmDetail(film.id)
            artwork = DiscussionArtwork.fromDetail(detail)
            // Without a cover and HD artwork, fall back to the first frame that has an image
            if (artwork.isBlank() && !detail.hasHd) {
                // Takes the lowest-idx frame with a non-blank image. With idx 3 (image), idx 1
                // (blank) and idx 2 (image), idx 2 wins. With no usable frame it gives "".
                artwork = Api.service.frames(film.id).frames
                    .filter { it.image.isNotBlank() }
                    .minByOrNull { it.idx }
                    ?.image ?: ""
            }
            // A blank result still counts as a failure, so the user gets the retry button instead
            // of an endless spinner. This includes the case where hasHd is true, which skips the
            // frame fallback.
            artworkFailed = artwork.isBlank()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            artworkFailed = true
        }
    }
    // Waits one frame so the return button's focusRequester is attached to the layout before focus
    // is requested.
    LaunchedEffect(film.id) { withFrameNanos {}; returnFocus.requestFocus() }

    // Clamps to the list bounds, so pressing at either end does nothing; an empty list pins the
    // index at 0. Scrolling back to the top is needed because a single scroll state is shared by
    // every question.
    fun page(delta: Int) {
        questionIndex.intValue = (questionIndex.intValue + delta).coerceIn(0, questions.lastIndex.coerceAtLeast(0))
        scope.launch { scrollState.scrollTo(0) }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .padding(horizontal = 48.dp, vertical = 20.dp)
            .onPreviewKeyEvent { event ->
                val key = event.nativeKeyEvent
                // Previewed on the column, so left/right are caught before the focused button.
                // Both down and up are consumed, so focus never moves sideways. Paging happens
                // only on ACTION_DOWN, and auto-repeat while a key is held pages repeatedly; it is
                // ignored until questions have loaded.
                if (key.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || key.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (key.action == KeyEvent.ACTION_DOWN && !loading && !failed)
                        page(if (key.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1)
                    true
                } else false
            },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("${film.title} · Вопросы", color = ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(questions.getOrNull(questionIndex.intValue)?.let { questionKindLabel(it.kind) } ?: "Обсудим вместе", color = muted, fontSize = 16.sp)
            // One-based display: index 0 of 4 questions shows "1 / 4".
            Text(if (questions.isEmpty()) "" else "${questionIndex.intValue + 1} / ${questions.size}", color = beam, fontSize = 16.sp)
        }

        Row(
            Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(0.43f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                // Three states: the image once artwork is known, an error with retry after a
                // failure, otherwise a spinner.
                if (artwork.isNotBlank()) {
                    NetImage(
                        coverUrl(artwork),
                        "Обложка диафильма ${film.title}",
                        Modifier.fillMaxSize(),
                        ContentScale.Fit,
                    )
                } else if (artworkFailed) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text("Не удалось загрузить обложку", color = muted, fontSize = 18.sp)
                        CardButton("Повторить", click = { artworkRetry++ })
                    }
                } else {
                    CircularProgressIndicator(color = beam)
                }
            }
            Box(Modifier.weight(0.57f).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                when {
                    // Loading is checked first, so a retry hides the stale response behind the
                    // spinner.
                    loading -> CircularProgressIndicator(color = beam)
                    failed -> Text("Не удалось загрузить вопросы. Проверьте подключение и попробуйте ещё раз.", color = ink, fontSize = 26.sp)
                    // Which empty message appears depends on whether more questions exist behind
                    // the subscription.
                    questions.isEmpty() -> Text(
                        if (hasMore) "Дополнительные вопросы доступны по подписке Диафильм+." else "Для этого диафильма вопросов пока нет.",
                        color = ink, fontSize = 26.sp,
                    )
                    else -> Text(
                        questions[questionIndex.intValue].q,
                        modifier = Modifier.fillMaxWidth().verticalScroll(scrollState).padding(vertical = 4.dp),
                        color = ink,
                        fontSize = 30.sp,
                        lineHeight = 39.sp,
                    )
                }
            }
        }

        // Bumps retry, which restarts the questions effect.
        if (failed) {
            CardButton("Повторить загрузку вопросов", modifier = Modifier.fillMaxWidth(), click = { retry++ })
        }
        // The subscription offer is hidden until a load succeeds.
        if (hasMore && !loading && !failed) {
            CardButton("Ещё ${response?.restCount} вопроса — Диафильм+", modifier = Modifier.fillMaxWidth(), height = 42.dp, click = onOpenPlus)
        }
        Text("Переключайте вопросы кнопками пульта < >", color = muted, fontSize = 16.sp)
        CardButton(
            "К диафильму",
            modifier = Modifier.fillMaxWidth().focusRequester(returnFocus).onPreviewKeyEvent { event ->
                val key = event.nativeKeyEvent
                // Center/Enter are consumed on both down and up, and onClose fires only on
                // release, so one press closes the screen once; click still handles non-key
                // activation.
                if (key.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || key.keyCode == KeyEvent.KEYCODE_ENTER ||
                    key.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                ) {
                    if (key.action == KeyEvent.ACTION_UP) onClose()
                    true
                } else false
            },
            click = onClose,
        )
    }
}
