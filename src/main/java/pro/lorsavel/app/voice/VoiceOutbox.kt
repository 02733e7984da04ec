/*
 * Keeps recorded voice clips on disk until they can be uploaded. Each entry is a JSON file of
 * metadata next to an audio file with the same id. init must run first, since it sets the
 * directory, and every change recounts the files on disk to refresh count. flush goes through the
 * queue oldest first under a mutex and stops sending a film's later entries once one of them fails
 * in a way that can be retried.
 */
package pro.lorsavel.app.voice

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.VoiceClipResponse
import retrofit2.HttpException
import java.io.File

/**
 * Офлайн-очередь голосовых клипов.
 *
 * Хранилище — каталог voice_outbox в filesDir: один JSON на пункт + m4a-файл с тем же id.
 * flush() отправляет накопленные пункты на сервер; удачно отправленные и безнадёжно
 * отклонённые сервером удаляются из очереди.
 */
object VoiceOutbox {
    /**
     * Unknown keys are ignored, so entry files with extra fields still decode instead of being
     * silently skipped by all().
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Only init assigns this, so calling any other member before init throws.
     */
    private lateinit var dir: File
    // Собственный scope для фоновой отправки, живёт всё время работы приложения.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Не даёт двум flush идти одновременно.
    private val lock = Mutex()

    /** Число пунктов в очереди (по всем фильмам). */
    val count = MutableStateFlow(0)

    fun init(ctx: Context) {
        val d = File(ctx.applicationContext.filesDir, "voice_outbox")
        d.mkdirs()
        dir = d
        // Picks up entries left on disk by earlier runs.
        count.value = all().size
    }

    // Нечитаемые JSON-файлы пропускаются; порядок — по времени постановки в очередь.
    private fun all(): List<OutboxEntry> = (dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().mapNotNull { f ->
        runCatching { json.decodeFromString<OutboxEntry>(f.readText()) }.getOrNull()
    }).sortedBy { it.at }

    /** Пункты очереди, относящиеся к фильму. */
    fun pending(film: String): List<OutboxEntry> = all().filter { it.film == film }

    fun audio(e: OutboxEntry): File = File(dir, "${e.id}.m4a")

    /**
     * Count is recomputed from disk rather than decremented, so it always equals what all() can
     * read.
     */
    fun drop(e: OutboxEntry) { audio(e).delete(); File(dir, "${e.id}.json").delete(); count.value = all().size }

    /** Положить запись в очередь: файл src переносится (или копируется) в outbox, пункт
     *  сохраняется в JSON. При любой ошибке возвращает null. */
    fun enqueue(film: String, n: Int, effect: String, k: Int, mode: String, strength: Int, src: File): OutboxEntry? = try {
        // The id joins the enqueue time, film and n, for example "123_f1_3". It names both files
        // of the entry.
        val id = "${System.currentTimeMillis()}_${film}_${n}"
        val e = OutboxEntry(id = id, film = film, n = n,
            effect = effect, k = k, mode = mode, strength = strength, at = System.currentTimeMillis())
        // renameTo can fail, for instance across filesystems, so the clip is then copied and the
        // source deleted.
        if (!src.renameTo(audio(e))) {
            src.copyTo(audio(e), overwrite = true); src.delete()
        }
        // The JSON is written after the audio, so all() never lists an entry before its clip is in
        // place.
        File(dir, "${e.id}.json").writeText(json.encodeToString(OutboxEntry.serializer(), e))
        count.value = all().size
        e
    } catch (_: Exception) { null }

    /** Отправка одного пункта. После успешной загрузки пункт удаляется из очереди. */
    suspend fun send(e: OutboxEntry): Result<VoiceClipResponse> = withContext(Dispatchers.IO) {
        try {
            val r = Api.service.voiceUpload(
                e.film, e.n, e.effect, e.k, e.mode,
                MultipartBody.Part.createFormData("file", "clip.m4a",
                    audio(e).asRequestBody("audio/mp4".toMediaType())),
                e.strength,
            )
            // The entry is removed only after voiceUpload returned without throwing.
            drop(e); Result.success(r)
        } catch (ex: Exception) {
            // Ошибки клиента 4xx повторять бессмысленно — пункт выбрасывается,
            // кроме 401/403/408/429, которые могут пройти при следующей попытке.
            if (ex is HttpException) {
                val code = ex.code()
                // For example, 404 or 413 drops the entry, while 429, any 5xx and non-HTTP errors
                // such as network failures keep it.
                if (code in 400..499 && code !in listOf(401, 403, 408, 429))
                    drop(e)
            }
            Result.failure(ex)
        }
    }

    /** Отправить очередь (только указанного фильма, если film не null). Возвращает число
     *  отправленных пунктов; если flush уже идёт — сразу 0. */
    suspend fun flush(film: String? = null): Int {
        // tryLock makes a second caller return at once instead of waiting.
        if (!lock.tryLock()) return 0
        return try {
            var sent = 0
            // Фильмы, у которых пункт остался в очереди после ошибки: остальные их пункты
            // в этом проходе не отправляются.
            val tried = hashSetOf<String>()
            for (e in all().filter { film == null || it.film == film })
                // For film A with entries a1 and a2: if a1 fails with 500, a2 waits for a later
                // flush. If a1 gets 404 it is dropped, and a2 is still sent.
                when { e.film in tried -> {}
                    !audio(e).isFile -> drop(e)        // аудиофайла нет — пункт выбрасывается
                    else -> {
                        val r = send(e)
                        if (r.isSuccess) sent++
                        // Пункт не удалён — ошибка повторяемая, фильм откладывается.
                        else if (File(dir, "${e.id}.json").exists()) tried.add(e.film)
                    }
                }
            // Only successful uploads count, not entries that were dropped.
            sent
        } finally { lock.unlock() }
    }

    /** Запустить flush() всей очереди в фоне, не дожидаясь результата. */
    fun flushInBackground() {
        // Runs under the SupervisorJob, so one failed flush does not cancel later launches.
        scope.launch { flush() }
    }
}
