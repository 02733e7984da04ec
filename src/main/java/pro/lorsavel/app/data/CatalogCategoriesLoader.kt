/*
 * Loads categories into a StateFlow, first showing a non-empty cached snapshot and then refreshing
 * from the network with retries. Only one job runs at a time in the given scope. Each attempt
 * calls fetch under a timeout, and a successful non-empty result replaces data, is written back to
 * the cache and sets Ready. Failed is set only after the last attempt, and any cached data stays
 * in place.
 */
package pro.lorsavel.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CatalogCategoriesLoader(
    private val scope: CoroutineScope,
    private val readCache: suspend () -> Categories?,
    private val writeCache: suspend (Categories) -> Unit,
    private val fetch: suspend () -> Categories?,
    private val retryDelaysMs: List<Long> = listOf(1_000L, 3_000L),
    private val requestTimeoutMs: Long = 15_000L,
) {
    private val _data = MutableStateFlow<Categories?>(null)
    private val _status = MutableStateFlow(Status.Loading)
    private var job: Job? = null
    val data: StateFlow<Categories?> = _data.asStateFlow()
    val status: StateFlow<Status> = _status.asStateFlow()

    /**
     * Does nothing once data is held, even when status is Failed, so refreshing then needs retry.
     */
    fun ensureLoaded() {
        if (_data.value == null) retry()
    }

    fun retry() {
        // Calls made while a load is still running are dropped, so concurrent callers share one
        // job.
        if (job?.isActive == true) return
        _status.value = Status.Loading
        job = scope.launch {
            if (_data.value == null) {
                try {
                    val cached = readCache()
                    // An empty cached snapshot counts as none, so data stays null until a fetch
                    // succeeds.
                    _data.value = if (cached != null && cached.hasOptions()) cached else null
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Cache failures never prevent the network recovery path.
                }
            }

            // One initial attempt plus one retry per configured delay.
            val retryCount = retryDelaysMs.size
            // With the default delays [1000, 3000] this makes attempts 0, 1 and 2, waiting 1 s
            // before attempt 1 and 3 s before attempt 2.
            for (attempt in 0..retryCount) {
                if (attempt > 0) delay(retryDelaysMs[attempt - 1])
                try {
                    // A timeout and a null from fetch both end up as an exception here, so each is
                    // treated as a failed attempt.
                    val fresh = withTimeoutOrNull(requestTimeoutMs) { fetch() }
                        ?: error("Category request timed out")
                    // Empty responses are retried like errors and never overwrite existing data.
                    require(fresh.hasOptions()) { "Empty category response" }
                    _data.value = fresh
                    try {
                        writeCache(fresh)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // A warm memory snapshot is still usable if persistence
                        // temporarily fails.
                    }
                    _status.value = Status.Ready
                    return@launch
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that it stops the loop instead of counting as a
                    // failed attempt.
                    throw error
                } catch (_: Exception) {
                    // Status stays Loading between attempts.
                    if (attempt == retryCount) _status.value = Status.Failed
                }
            }
        }
    }

    enum class Status {
        Loading,
        Ready,
        Failed,
    }
}

/**
 * True when any of the three lists is non-empty, and used to reject both cached and fetched
 * snapshots that have no options.
 */
fun Categories.hasOptions(): Boolean =
    ages.isNotEmpty() || genres.isNotEmpty() || collections.isNotEmpty()
