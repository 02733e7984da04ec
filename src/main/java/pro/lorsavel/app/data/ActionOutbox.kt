/*
 * Keeps pending favorite and rating actions as one JSON file each and replays them to the server.
 * Because an entry's file name comes from its kind and film, only the newest action per pair
 * survives. flush sends entries oldest first and deletes each one on success or on a client error
 * not worth retrying. count is recomputed from disk after every change. Until init runs, enqueue,
 * forget and flush do nothing.
 */
package pro.lorsavel.app.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import java.io.File

/**
 * Очередь офлайн-действий (избранное и оценки): каждое действие сохраняется файлом на устройстве
 * и отправляется на сервер при флаше. На пару действие/фильм хранится одна последняя запись,
 * поэтому повторная отправка безопасна.
 */
object ActionOutbox {

    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private lateinit var dir: File

    /** Число ожидающих отправки действий. */
    val count = MutableStateFlow(0)

    fun init(ctx: Context) {
        dir = File(ctx.applicationContext.filesDir, "action_outbox").apply { mkdirs() }
        // Counting files on disk lets entries left from earlier runs show up right away.
        count.value = all().size
    }

    /**
     * Files that fail to parse are skipped but stay on disk, and a null listing gives an empty
     * list.
     */
    private fun all(): List<ActionEntry> = (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
        .mapNotNull(::read)
        .sortedBy { it.at }

    /** The entry a file holds, or null when it is missing or fails to parse. */
    private fun read(f: File): ActionEntry? = runCatching { json.decodeFromString<ActionEntry>(f.readText()) }.getOrNull()

    private fun file(e: ActionEntry) = File(dir, "${e.id}.json")

    /** Зафиксировать действие для доставки. Сбои записи игнорируются. */
    fun enqueue(kind: String, film: String, value: Int) {
        if (!::dir.isInitialized) return
        runCatching {
            // The id built from kind "fav" and film "42" is "fav_42", so a later enqueue for that
            // pair overwrites the earlier file.
            val e = ActionEntry("${kind}_$film", kind, film, value, System.currentTimeMillis())
            file(e).writeText(json.encodeToString(ActionEntry.serializer(), e))
            count.value = all().size
        }
    }

    /** Удалить ожидающее действие по паре действие/фильм. */
    fun forget(kind: String, film: String) {
        if (!::dir.isInitialized) return
        File(dir, "${kind}_$film.json").delete()
        count.value = all().size
    }

    /** Deletes the file only while it still holds [e]: a newer action for the pair, written while [e] was sent, stays. */
    private fun drop(e: ActionEntry) {
        val now = read(file(e))
        if (now?.at == e.at && now.value == e.value) file(e).delete()
        count.value = all().size
    }

    /** Отправить одно действие: fav — тоггл с поправкой по ответу сервера, rate — повторное
     * оценивание. При успехе запись удаляется. */
    private suspend fun send(e: ActionEntry): Boolean = withContext(Dispatchers.IO) {
        try {
            when (e.kind) {
                "fav" -> {
                    val want = e.value == 1
                    val r = Api.service.toggleFavorite(e.film)
                    // The endpoint flips the state, so when the reported fav differs from the
                    // wanted value a second toggle corrects it; value 1 means favorite.
                    if (r.fav != want) Api.service.toggleFavorite(e.film) // привести к нужному состоянию
                }
                "rate" -> Api.service.rateFilm(e.film, RateBody(e.value))
            }
            drop(e); true
        } catch (ex: Exception) {
            // Ответы 4xx (кроме 401/403/408/429) повторять бессмысленно — запись удаляется;
            // прочие ошибки оставляют её в очереди.
            val code = (ex as? HttpException)?.code()
            // For example, a 404 drops the entry, while a 429, a 500 or a network failure keeps it
            // for the next flush.
            if (code != null && code in 400..499 && code !in listOf(401, 403, 408, 429)) drop(e)
            false
        }
    }

    /** Отправить всё ожидающее. Возвращает число доставленных; если флаш уже идёт, сразу
     * возвращает 0. */
    suspend fun flush(): Int {
        if (!::dir.isInitialized) return 0
        // tryLock makes a concurrent flush return 0 at once instead of waiting.
        if (!lock.tryLock()) return 0
        var sent = 0
        try {
            for (e in all()) if (send(e)) sent++
        } finally {
            lock.unlock()
        }
        return sent
    }

    /** Неблокирующий флаш в фоновой области. */
    fun flushInBackground() { scope.launch { flush() } }
}
