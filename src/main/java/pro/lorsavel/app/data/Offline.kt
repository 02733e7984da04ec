/*
 * Offline storage of films and its settings, kept in shared preferences across starts. The image
 * cache limit is read at start for the image loader: 0 MB means auto, smaller on a TV.
 * Downloads live under filesDir/offline: films/<id>/ holds a film's frames, cover, video and own
 * voice with meta.json (OfflineMeta, whose local paths are file: URIs that coverUrl passes
 * through), friends/ holds friends' voice-overs (FriendVoiceLocal as <token>.json plus the audio).
 */
package pro.lorsavel.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import coil3.SingletonImageLoader
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

object Offline {
    private const val PREFS = "lorsavel_offline"
    private lateinit var prefs: SharedPreferences
    private lateinit var connectivity: ConnectivityManager
    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Каталог офлайн-хранилища. */
    lateinit var root: File
        private set
    private val filmsDir get() = File(root, "films")
    private val friendsDir get() = File(root, "friends")

    internal val _items = MutableStateFlow<Map<String, OfflineMeta>>(emptyMap())
    /** Скачанные фильмы по id. */
    val items: StateFlow<Map<String, OfflineMeta>> = _items
    private val _friends = MutableStateFlow<Map<String, FriendVoiceLocal>>(emptyMap())
    /** Сохранённые озвучки друзей по токену. */
    val friends: StateFlow<Map<String, FriendVoiceLocal>> = _friends
    /** Доля скачанного (0..1) по id фильма, пока идёт скачивание. */
    val progress = MutableStateFlow<Map<String, Float>>(emptyMap())
    /** Последняя ошибка скачивания по id фильма. */
    val errors = MutableStateFlow<Map<String, String>>(emptyMap())
    val syncStatus = MutableStateFlow("")
    /** Одна синхронизация «моего» за раз. */
    val syncLock = Mutex()
    /** id фильмов, которые сейчас качаются. */
    val active: MutableSet<String> = HashSet()

    /** Есть ли у пользователя подписка (последнее, что сказал сервер). */
    @Volatile var hasSub = false
    /** id фильма, открытого сейчас в ридере или озвучке: его файлы не обновляются. */
    @Volatile var viewing: String? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Made at once: a missing folder has no usable space, and the sync pass would stop at its space check.
        root = File(context.applicationContext.filesDir, "offline").apply { mkdirs() }
        _items.value = filmsDir.listFiles().orEmpty()
            .mapNotNull { read(File(it, "meta.json"), OfflineMeta.serializer()) }
            .associateBy { it.film.id }
        _friends.value = friendsDir.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { read(it, FriendVoiceLocal.serializer()) }
            .associateBy { it.token }
    }

    private fun <T> read(f: File, s: KSerializer<T>): T? =
        runCatching { json.decodeFromString(s, f.readText()) }.getOrNull()

    /** Есть ли сеть сейчас. */
    @Suppress("DEPRECATION")
    fun online(): Boolean = connectivity.activeNetworkInfo?.isConnected == true

    /** Платная (мобильная) ли текущая сеть. */
    fun metered(): Boolean = connectivity.isActiveNetworkMetered

    /** Лимит кэша картинок: выбранный размер или авто (на ТВ меньше). */
    fun cacheLimitBytes(context: Context, isTv: Boolean): Long {
        val mb = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("cache_mb", 0)
        return (if (mb > 0) mb else if (isTv) 256 else 512) * 1024L * 1024L
    }

    /** Лимит кэша картинок в МБ, 0 — авто. */
    val cacheMb: Int get() = prefs.getInt("cache_mb", 0)
    fun setCacheMb(mb: Int) = prefs.edit().putInt("cache_mb", mb).apply()
    val wifiOnly: Boolean get() = prefs.getBoolean("wifi_only", true)
    fun setWifiOnly(on: Boolean) = prefs.edit().putBoolean("wifi_only", on).apply()
    val autoSync: Boolean get() = prefs.getBoolean("auto_sync", true)
    fun setAutoSync(on: Boolean) = prefs.edit().putBoolean("auto_sync", on).apply()

    /** Размер кэша картинок на диске. */
    fun cacheBytes(ctx: Context): Long = SingletonImageLoader.get(ctx).diskCache?.size ?: 0L

    /** Очистить кэш картинок; скачанные фильмы не трогает. */
    fun clearCache(ctx: Context) {
        val loader = SingletonImageLoader.get(ctx)
        loader.memoryCache?.clear()
        loader.diskCache?.clear()
    }

    /** Скачан ли фильм полностью. */
    fun has(hash: String): Boolean = _items.value[hash]?.done == true
    fun meta(hash: String): OfflineMeta? = _items.value[hash]
    fun localCover(id: String): String? = meta(id)?.cover?.ifBlank { null }
    fun hasVoice(id: String): Boolean = meta(id)?.voice?.has == true

    /** Скачанный файл видео, если есть, иначе тот же адрес. */
    fun resolveVideo(url: String): String =
        _items.value.values.firstOrNull { it.videoUrl == url && it.video.isNotBlank() }?.video ?: url

    /** Сколько места занято скачанным автоматически. */
    fun autoBytes(): Long = _items.value.values.filter { it.auto }.sumOf { it.bytes }

    fun remove(id: String) {
        File(filmsDir, id).deleteRecursively()
        _items.update { it - id }
    }

    fun removeAll() {
        filmsDir.deleteRecursively()
        _items.value = emptyMap()
    }

    fun filmOf(detail: FilmDetail): Film = with(detail) {
        Film(id = id, title = title, descr = descr, author = author, artist = artist, genre = genre,
            age = age, year = year, price = price, salePrice = salePrice, isFree = isFree,
            catalogPreview = preview, cover = cover, coverStrip = coverStrip, videoUrl = videoUrl,
            videoPlusOnly = videoPlusOnly, videoAccess = videoAccess, hasHd = hasHd, hasBasic = hasBasic,
            filmType = filmType, fullPlusOnly = fullPlusOnly, access = access,
            ratingAvg = ratingAvg, ratingCount = ratingCount)
    }

    /**
     * Скачивание по просьбе пользователя, в фоне. Видео — только при [full] и если оно не только
     * по «Диафильм+» или подписка есть.
     */
    fun start(film: Film, full: Boolean, purchased: Boolean) {
        val video = full && film.videoUrl.isNotBlank() && (!film.videoPlusOnly || hasSub)
        scope.launch { tracked(film, video, purchased, false) }
    }

    /** Синхронизировать «Мои плёнки» в фоне; force — по кнопке, без проверок autoSync и Wi-Fi. */
    fun syncMine(force: Boolean) { scope.launch { offlineSyncMine(force) } }

    /** Скачивание с учётом active/progress/errors; false, если фильм уже качается или не скачался. */
    private suspend fun tracked(film: Film, video: Boolean, owned: Boolean, auto: Boolean): Boolean {
        val id = film.id
        if (!synchronized(active) { active.add(id) }) return false
        progress.update { it + (id to 0f) }
        errors.update { it - id }
        return try {
            download(film, video, owned, auto); true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errors.update { it + (id to Api.errorText(e)) }; false
        } finally {
            synchronized(active) { active.remove(id) }
            progress.update { it - id }
        }
    }

    /**
     * Сохраняет кадры фильма (какие отдаёт сервер), обложку, видео (если [video] и сервер дал на
     * него ссылку) и свою озвучку; meta.json пишется последним, так что фильм считается скачанным
     * только целиком.
     */
    internal suspend fun download(film: Film, video: Boolean, owned: Boolean, auto: Boolean) = withContext(Dispatchers.IO) {
        val id = film.id
        val fr = Api.service.frames(id)
        val revs = runCatching { Api.service.filmsRevs(id).revs[id] }.getOrNull().orEmpty()
        val voice = runCatching { Api.service.voiceStatus(id) }.getOrNull()?.takeIf { it.has }
        val videoSrc = if (video) fr.videoUrl else ""
        val remote = (fr.frames.flatMap { listOf(it.image, it.imageFull, it.imageAfter, it.imageBefore) } +
            film.cover + videoSrc + voice?.audioUrl.orEmpty()).filter { it.isNotBlank() }.distinct()
        val dir = File(filmsDir, id).apply { mkdirs() }
        val local = HashMap<String, String>()
        remote.forEachIndexed { i, path ->
            val f = File(dir, fileName(path))
            fetch(path, f)
            local[path] = "file://" + f.absolutePath
            progress.update { it + (id to (i + 1f) / remote.size) }
        }
        fun loc(p: String) = local[p] ?: p
        // Файлы прежней версии, которых в новой нет, убираем.
        val keep = remote.map(::fileName).toSet() + "meta.json"
        dir.listFiles().orEmpty().filter { it.name !in keep }.forEach { it.deleteRecursively() }
        val meta = OfflineMeta(
            film = film, edition = fr.edition,
            frames = fr.frames.map {
                it.copy(image = loc(it.image), imageFull = loc(it.imageFull),
                    imageAfter = loc(it.imageAfter), imageBefore = loc(it.imageBefore))
            },
            cover = local[film.cover].orEmpty(), video = local[videoSrc].orEmpty(), videoUrl = film.videoUrl,
            voice = voice?.copy(audioUrl = loc(voice.audioUrl)), owned = owned, auto = auto,
            bytes = dir.walk().filter { it.isFile }.sumOf { it.length() }, at = System.currentTimeMillis(),
            done = true, rev = revs["rev"].orEmpty(), trev = revs["trev"].orEmpty(), mrev = revs["mrev"].orEmpty(),
        )
        File(dir, "meta.json").writeText(json.encodeToString(OfflineMeta.serializer(), meta))
        _items.update { it + (id to meta) }
    }

    /** "/frames/ab/1.png" → "frames_ab_1.png"; у полного адреса берётся путь. */
    private fun fileName(path: String): String = path.substringBefore('?')
        .let { if ("://" in it) it.substringAfter("://").substringAfter('/') else it }
        .trim('/').replace('/', '_')

    private fun fetch(path: String, to: File) {
        http.newCall(Request.Builder().url(coverUrl(path)).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("ошибка сервера (${r.code})")
            to.outputStream().use { out -> r.body!!.byteStream().copyTo(out) }
        }
    }

    /**
     * Перекачивает скачанные фильмы, у которых на сервере сменились версии (rev, trev, mrev) или
     * своя озвучка (для фильмов из [voice]); открытый сейчас фильм не трогает. Без [force] в
     * мобильной сети при «только Wi-Fi» останавливается. Возвращает число обновлённых.
     */
    suspend fun refreshAll(voice: Set<String>, force: Boolean): Int {
        val saved = _items.value.values.filter { it.done }
        if (saved.isEmpty() || !online()) return 0
        val revs = Api.service.filmsRevs(saved.joinToString(",") { it.film.id }).revs
        var n = 0
        for (m in saved) {
            val id = m.film.id
            if (id == viewing) continue
            if (!force && wifiOnly && metered()) break
            val r = revs[id] ?: continue
            val stale = r["rev"].orEmpty() != m.rev || r["trev"].orEmpty() != m.trev || r["mrev"].orEmpty() != m.mrev ||
                (id in voice && runCatching { Api.service.voiceStatus(id).updatedAt }.getOrNull()
                    ?.let { it != (m.voice?.updatedAt ?: 0L) } == true)
            if (!stale) continue
            val film = runCatching { filmOf(Api.service.filmDetail(id)) }.getOrNull() ?: continue
            if (tracked(film, m.video.isNotBlank(), m.owned, m.auto)) n++
        }
        return n
    }

    /**
     * Сверяет сохранённые озвучки друзей с сервером: убирает отозванные и удалённые, скачивает
     * новые и изменённые. Возвращает фильмы этих озвучек; ошибка запроса списка — исключением.
     */
    suspend fun syncFriends(): List<String> {
        val saved = Api.service.voiceSaved().items.filter { !it.revoked }
        val tokens = saved.map { it.token }.toSet()
        _friends.value.keys.filter { it !in tokens }.forEach(::removeFriend)
        for (item in saved) runCatching {
            val sd = Api.service.voiceShareGet(item.token)
            if (_friends.value[item.token]?.updatedAt != sd.updatedAt) saveFriend(sd)
        }
        return saved.map { it.filmHash }.distinct()
    }

    /** Фильмы сохранённых озвучек друзей (когда сервер недоступен). */
    fun friendsHashes(): List<String> = _friends.value.values.map { it.filmHash }.distinct()

    fun saveFriendInBackground(sd: VoiceShareData) { scope.launch { runCatching { saveFriend(sd) } } }

    private suspend fun saveFriend(sd: VoiceShareData) = withContext(Dispatchers.IO) {
        friendsDir.mkdirs()
        val audio = if (sd.audioUrl.isBlank()) null
            else File(friendsDir, sd.token + "." + sd.audioUrl.substringBefore('?').substringAfterLast('.', "m4a"))
                .also { fetch(sd.audioUrl, it) }
        val fv = FriendVoiceLocal(
            token = sd.token, filmHash = sd.filmHash, author = sd.author,
            audio = audio?.let { "file://" + it.absolutePath }.orEmpty(), duration = sd.duration,
            updatedAt = sd.updatedAt, basic = sd.timings.basic, hd = sd.timings.hd, bytes = audio?.length() ?: 0L,
        )
        File(friendsDir, sd.token + ".json").writeText(json.encodeToString(FriendVoiceLocal.serializer(), fv))
        _friends.update { it + (sd.token to fv) }
    }

    fun removeFriend(token: String) {
        friendsDir.listFiles { f -> f.name.substringBeforeLast('.') == token }.orEmpty().forEach { it.delete() }
        _friends.update { it - token }
    }
}
