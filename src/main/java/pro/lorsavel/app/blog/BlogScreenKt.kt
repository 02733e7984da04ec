/*
 * Pages through the blog list: loadNext fetches the page at the current offset and appends it to
 * the shared page state, and blogListFooter starts it automatically or from a button. The loading,
 * pageState and error holders are shared by both, and loading blocks a second request while one is
 * running.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.muted

/**
 * Sets loading before the suspend call and clears it in finally, so a failed or cancelled request
 * never leaves the guard stuck.
 */
internal suspend fun loadNext(loading: MutableState<Boolean>, pageState: MutableState<BlogPageState>, error: MutableState<String?>) {
    if (loading.value || !pageState.value.more) return
    loading.value = true
    setError(error, null)
    try {
        val current = pageState.value
        setPageState(pageState, current.append(Api.service.blogList(pageState.value.offset)))
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation, such as the effect leaving composition, is not
        // shown as a load error.
        throw e
    } catch (e: Exception) {
        // A non-null error also stops the automatic load in the footer until the user retries.
        setError(error, Api.errorText(e))
    } finally {
        loading.value = false
    }
}

@Composable
internal fun blogListFooter(list: List<BlogItem>, pageState: MutableState<BlogPageState>, error: MutableState<String?>, loading: MutableState<Boolean>, scope: CoroutineScope) {
    if (pageState.value.more) {
        // Loads the next page as soon as the footer is shown, unless the last attempt failed
        if (error.value == null && list.isNotEmpty()) {
            // Keyed on offset, so each append that moves the offset restarts the effect and asks
            // for the next page.
            LaunchedEffect(pageState.value.offset) {
                loadNext(loading, pageState, error)
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (loading.value) {
                CircularProgressIndicator(color = beam)
            }
            error.value?.let { message ->
                Text("Не удалось загрузить статьи: " + message, color = muted)
            }
            val label = if (error.value == null) "Загрузить ещё" else "Повторить"
            // Calls the same loadNext, whose guard ignores taps while a request is running.
            BlogButton(label) {
                scope.launch { loadNext(loading, pageState, error) }
            }
        }
    }
}

private fun blogListRetry(scope: CoroutineScope, loading: MutableState<Boolean>, pageState: MutableState<BlogPageState>, error: MutableState<String?>) {
    scope.launch { loadNext(loading, pageState, error) }
}

@Composable
internal fun BlogIntro() {
    Text(
        "Статьи, интервью и подборки о диафильмах и их истории — блог slideshow-hub.example.",
        color = muted,
        fontSize = 14.sp,
        lineHeight = 20.sp
    )
}
