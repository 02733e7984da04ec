/*
 * Holds the state behind a film catalog screen and its home feed. Every list comes from
 * Api.service.films with different filters and offsets. Catalog filters live in one Filters flow:
 * each setter copies it and calls reload, which cancels running page loads and moves the state
 * through Loading to Ready or Failed, and loadMore appends pages of 60 to a Ready list. The home
 * screen reads separate flows: a day-seeded featured set, lazily loaded rows keyed by kind and
 * value, an endless all-films feed and recently viewed films. init starts the categories, the
 * featured set and the first catalog page.
 */
package pro.lorsavel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.CatalogCategoriesCache
import pro.lorsavel.app.data.CatalogCategoriesLoader
import pro.lorsavel.app.data.Film

/**
 * Каталог и поиск с фильтрами: поиск, жанры, коллекции, возрастные рейтинги,
 * тип издания. Состояние фильтров живёт здесь.
 */
class CatalogViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The catalog list is always in one of these states. reload always passes through Loading,
     * while loadMore only ever replaces a Ready with another Ready.
     */
    sealed interface State {
        data object Loading : State
        data class Ready(
            val films: List<Film>,
            val total: Int,
            /** Догрузка следующей страницы в процессе. */
            val loadingMore: Boolean = false,
            /** Ещё не догрузили всё под выбранный фильтр. */
            val canLoadMore: Boolean = true,
        ) : State
        data class Failed(val message: String) : State
    }

    /**
     * A null or empty field means no restriction. fetch sends a blank query or a blank edition as
     * null.
     */
    data class Filters(
        val query: String = "",
        val origin: String? = null,
        val genre: String? = null,
        val collection: String? = null,
        val age: String? = null,
        /** Тип издания (например, cartoon); "" = любой тип. */
        val edition: String = "",
    ) {
        /**
         * True as soon as any single field is set. For example, Filters(edition = "cartoon") is
         * active, while Filters() is not.
         */
        val active: Boolean
            get() = origin != null || genre != null || collection != null ||
                age != null || edition.isNotEmpty() || query.isNotEmpty()
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state = _state.asStateFlow()

    /**
     * The setters below change it and then reload the list, so results follow the current filters.
     */
    private val _filters = MutableStateFlow(Filters())
    val filters = _filters.asStateFlow()

    /** Черновик строки поиска: правится по ходу, в фильтры уходит по «Искать». */
    private val _queryDraft = MutableStateFlow("")
    val queryDraft = _queryDraft.asStateFlow()

    private val categoryCache = CatalogCategoriesCache(app)
    /**
     * The loader runs in the view model scope, so its work stops when the view model is cleared.
     * The cache read, the cache write and the remote call are handed to it as lambdas.
     */
    private val categoryLoader = CatalogCategoriesLoader(
        scope = viewModelScope,
        readCache = { categoryCache.read() },
        writeCache = { categoryCache.write(it) },
        fetch = { Api.service.categories() },
    )

    val categories = categoryLoader.data
    val categoryStatus = categoryLoader.status

    fun ensureCategories() {
        categoryLoader.ensureLoaded()
    }

    fun retryCategories() {
        categoryLoader.retry()
    }

    /**
     * These are kept so reload can cancel both an in-flight first page and an in-flight append
     * before it starts a new query.
     */
    private var loadJob: Job? = null
    private var moreJob: Job? = null
    private var recentJob: Job? = null

    // ==================== Фильм дня (hero) ====================

    private val _featured = MutableStateFlow<List<Film>>(emptyList())

    /** Набор фильмов для hero (случайная на день подборка HD-фильмов). */
    val featured = _featured.asStateFlow()

    /**
     * Фильм дня: первый фильм подборки с полосной обложкой, иначе просто первый.
     * Подборка перемешана с сидом от дня, поэтому выбор держится сутки.
     */
    val filmOfDay: StateFlow<Film?> = _featured
        .map { list -> list.firstOrNull { it.coverStrip.isNotBlank() } ?: list.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * A failure leaves the featured set empty, so filmOfDay becomes null.
     */
    private fun loadFeatured() {
        viewModelScope.launch {
            try {
                // HD-подборка, перемешанная с сидом от текущего дня.
                val resp = Api.service.films(
                    edition = "hd", limit = 300
                )
                // The seed is the epoch day, so the same 300 results shuffle into the same order
                // all day. Any call on one date then keeps the same 15 films, provided the server
                // returns the same list.
                _featured.value = resp.films.shuffled(Random(LocalDate.now().toEpochDay())).take(FEATURED_COUNT)
            } catch (_: Exception) {
                _featured.value = emptyList()
            }
        }
    }

    // ==================== Ряды каталога (на главной) ====================

    /**
     * Один ряд на главной = жанр/коллекция/возраст + список его фильмов.
     * Грузим лениво (когда ряд впервые показан), пагинация по 20 (горизонтальная карусель).
     */
    private companion object {
        const val ROW_PAGE = 20
        const val FEATURED_COUNT = 15
    }
    /**
     * Page size for the catalog and the all-films feed. Home rows use ROW_PAGE instead.
     */
    private val PAGE_SIZE = 60

    data class Row(
        val kind: String,            // "genre" | "collection" | "age"
        val value: String,
        val films: List<Film> = emptyList(),
        val loading: Boolean = false,
        val canLoadMore: Boolean = true,
    ) {
        /**
         * Same "kind:value" format as the map keys built in ensureRow and loadRowMore.
         */
        val key: String get() = "$kind:$value"
    }

    private val _rows = MutableStateFlow<Map<String, Row>>(emptyMap())
    val rows = _rows.asStateFlow()

    // ==================== ВСЕ ФИЛЬМЫ (фид главной) ====================

    private val _allFilms = MutableStateFlow<List<Film>>(emptyList())
    val allFilms = _allFilms.asStateFlow()
    private val _allLoading = MutableStateFlow(false)
    val allLoading = _allLoading.asStateFlow()
    /**
     * -1 means no page has answered yet, so the first call always loads.
     */
    private var allTotal = -1

    fun loadAllMore() {
        // Stops overlapping appends: a scroll that arrives during a load is dropped.
        if (_allLoading.value) return
        // Example: with a total of 130 and 130 films loaded, every further call returns at once.
        if (allTotal >= 0 && _allFilms.value.size >= allTotal) return
        _allLoading.value = true
        viewModelScope.launch {
            try {
                // The offset is the current list size, so pages are requested at 0, 60, 120 and so
                // on.
                val resp = Api.service.films(limit = PAGE_SIZE, offset = _allFilms.value.size)
                allTotal = resp.total
                _allFilms.value = _allFilms.value + resp.films
            } catch (_: Exception) { /* ретрай при следующем скролле */ }
            // Reset outside the try, so a failed request still lets the next scroll retry.
            _allLoading.value = false
        }
    }

    /** Параллельная загрузка превью (действие каталога) для «недавно просмотренных». */
    private val _recentFilms = MutableStateFlow<List<Film>>(emptyList())
    val recentFilms = _recentFilms.asStateFlow()

    init {
        categoryLoader.retry()
        loadFeatured()
        reload()
    }

    fun loadRecent(hashes: List<String>) {
        // A newer call replaces an older one still loading, so stale results never land last.
        recentJob?.cancel()
        // An empty list clears the flow without any network call.
        if (hashes.isEmpty()) { _recentFilms.value = emptyList(); return }
        recentJob = viewModelScope.launch {
            val result = ArrayList<Film>()
            // coroutineScope does not return until every child launch has finished, so result is
            // complete before it is read.
            coroutineScope {
                hashes.map { h ->
                    launch {
                        // Each hash is fetched in its own coroutine. A failed request becomes null
                        // through runCatching, so that film is simply missing.
                        runCatching { Api.service.filmDetail(h) }.getOrNull()?.let { d ->
                            synchronized(result) {
                                // Copies the detail fields into a Film, so recent films use the
                                // same item type as the other lists.
                                result.add(Film(
                                    id = d.id, title = d.title, descr = d.descr,
                                    author = d.author, artist = d.artist, genre = d.genre,
                                    age = d.age, year = d.year, cover = d.cover,
                                    coverStrip = d.coverStrip, videoUrl = d.videoUrl,
                                    videoPlusOnly = d.videoPlusOnly, videoAccess = d.videoAccess,
                                    hasHd = d.hasHd, hasBasic = d.hasBasic,
                                    filmType = d.filmType, fullPlusOnly = d.fullPlusOnly,
                                    access = d.access,
                                ))
                            }
                        }
                    }
                }.forEach { it.join() }
            }
            // Порядок как в hashes, а не порядок завершения корутин.
            _recentFilms.value = hashes.mapNotNull { h -> result.find { it.id == h } }
        }
    }

    /** Загрузить (первый раз) первую страницу ряда. Идемпотентно. */
    fun ensureRow(kind: String, value: String) {
        val key = "$kind:$value"
        // Once a row exists, whether loading, loaded or empty after a failure, ensureRow never
        // requests it again.
        if (_rows.value.containsKey(key)) return
        // The placeholder goes into the map before the launch, so repeated calls made during
        // loading stop at the check above.
        _rows.value = _rows.value + (key to Row(kind, value, loading = true))
        viewModelScope.launch {
            val films = fetchRow(kind, value, offset = 0)
            // If the key is no longer in the map, the result is discarded.
            val cur = _rows.value[key] ?: return@launch
            // A full page means there may be more: 20 films give true, 7 give false. A failed
            // fetch returns an empty list, so that row ends with canLoadMore false.
            _rows.value = _rows.value + (key to cur.copy(
                films = films, loading = false, canLoadMore = films.size >= ROW_PAGE,
            ))
        }
    }

    /** Догрузить следующую страницу ряда (горизонтальный скролл дошёл до конца). */
    fun loadRowMore(kind: String, value: String) {
        val key = "$kind:$value"
        val cur = _rows.value[key] ?: return
        if (cur.loading || !cur.canLoadMore) return
        _rows.value = _rows.value + (key to cur.copy(loading = true))
        viewModelScope.launch {
            // The offset comes from the film count captured before the launch.
            val more = fetchRow(kind, value, offset = cur.films.size)
            val c = _rows.value[key] ?: return@launch
            // Appends to the row as it is now, not to the earlier snapshot cur.
            _rows.value = _rows.value + (key to c.copy(
                films = c.films + more, loading = false, canLoadMore = more.size >= ROW_PAGE,
            ))
        }
    }

    /**
     * Only the parameter that matches kind gets value; the other two stay null. Any error returns
     * an empty list, which looks the same as the end of the data.
     */
    private suspend fun fetchRow(kind: String, value: String, offset: Int): List<Film> = try {
        val resp = Api.service.films(
            genre = value.takeIf { kind == "genre" },
            collection = value.takeIf { kind == "collection" },
            age = value.takeIf { kind == "age" },
            limit = ROW_PAGE,
            offset = offset,
        )
        resp.films
    } catch (_: Exception) {
        emptyList()
    }

    fun setQueryDraft(q: String) {
        _queryDraft.value = q
    }

    /** «Искать» на клавиатуре: черновик становится фильтром. */
    fun submitSearch() {
        // The draft reaches the filters only here, so typing alone never triggers a fetch.
        _filters.value = _filters.value.copy(query = _queryDraft.value)
        reload()
    }

    /** Крестик: и фильтр, и черновик прочь. */
    fun clearSearch() {
        _queryDraft.value = ""
        // Reloads only when a submitted query was active, so clearing just the draft costs no
        // request.
        if (_filters.value.query.isNotEmpty()) {
            _filters.value = _filters.value.copy(query = "")
            reload()
        }
    }

    /**
     * Picking a genre also clears the edition but keeps the query and the other filters. Tapping
     * the active genre again sets it back to null.
     */
    fun setGenre(g: String?) {
        // Повторный тап на активный жанр — снимаем.
        _filters.value = _filters.value.copy(
            genre = if (_filters.value.genre == g) null else g, edition = "",
        )
        reload()
    }

    fun setCollection(c: String?) {
        _filters.value = _filters.value.copy(
            collection = if (_filters.value.collection == c) null else c, edition = "",
        )
        reload()
    }

    fun setAge(a: String?) {
        _filters.value = _filters.value.copy(
            age = if (_filters.value.age == a) null else a, edition = "",
        )
        reload()
    }

    /** Переключает текущий тип издания (повторный тап — снимает). */
    fun setEdition(e: String) {
        // Changes only the edition and leaves the other filters as they are.
        _filters.value = _filters.value.copy(edition = if (_filters.value.edition == e) "" else e)
        reload()
    }

    /** Мультфильмы / по происхождению — готовые фильтры хаба. */
    fun openCartoons() {
        _queryDraft.value = ""
        // Replaces every filter, so the query, genre, collection, age and origin are all dropped.
        _filters.value = Filters(edition = "cartoon")
        reload()
    }

    fun openOrigin(value: String) {
        _queryDraft.value = ""
        _filters.value = Filters(origin = value)
        reload()
    }

    /** Сбросить все фильтры, в т.ч. поисковую строку. */
    fun clearFilters() {
        _filters.value = Filters()
        _queryDraft.value = ""
        reload()
    }

    fun reload() {
        // Both jobs are cancelled, so an older response cannot overwrite the state for the new
        // filters.
        loadJob?.cancel()
        moreJob?.cancel()
        // The filters are captured before the launch, so the request uses the values from the
        // moment of the call.
        val f = _filters.value
        _state.value = State.Loading
        loadJob = viewModelScope.launch {
            _state.value = try {
                val resp = fetch(f, offset = 0)
                // canLoadMore compares the loaded count with the total: 60 of 130 gives true.
                State.Ready(
                    films = resp.films,
                    total = resp.total,
                    canLoadMore = resp.films.size < resp.total,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a load replaced by a newer one ends quietly instead
                // of becoming Failed.
                throw e
            } catch (e: Exception) {
                // The message is the exception's toString.
                State.Failed(e.toString())
            }
        }
    }

    /** Следующая страница Ready-списка (догрузка). Без эффекта в Failed. */
    fun loadMore() {
        val ready = _state.value as? State.Ready ?: return
        // Ignored when everything is loaded or an append is already running.
        if (!ready.canLoadMore || ready.loadingMore) return
        val f = _filters.value
        _state.value = ready.copy(loadingMore = true)
        moreJob = viewModelScope.launch {
            _state.value = try {
                // The offset is the loaded count: with 60 films loaded, the request starts at 60.
                val resp = fetch(f, offset = ready.films.size)
                // Builds on the ready snapshot captured before the launch.
                val all = ready.films + resp.films
                State.Ready(
                    films = all,
                    total = resp.total,
                    canLoadMore = all.size < resp.total,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Keeps the list unchanged, so a later loadMore can retry the same offset.
                ready.copy(loadingMore = false) // ретрай — следующий скролл дотянет
            }
        }
    }

    /**
     * The query is trimmed, and whitespace alone becomes null. Every catalog page uses PAGE_SIZE.
     */
    private suspend fun fetch(f: Filters, offset: Int) = Api.service.films(
        q = f.query.trim().ifBlank { null },
        origin = f.origin,
        genre = f.genre,
        collection = f.collection,
        age = f.age,
        edition = f.edition.ifBlank { null },
        limit = PAGE_SIZE,
        offset = offset,
    )
}
