/*
 * Suspend function object that calls loadNext with the three state holders it was built with.
 */
package pro.lorsavel.app.blog

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Loads the next page of posts.
internal class BlogListScreenLoadMore(
    private val loading: MutableState<Boolean>,
    private val page: MutableState<BlogPageState>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutine scope argument is ignored, and all of the work happens in loadNext.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadNext(loading, page, error)
    }
}
