/*
 * Runs one offline sync pass of the user's own films. It reads the profile, voice hashes and
 * friends to build a wanted list of film hashes, removes auto-downloaded items no longer wanted,
 * downloads the missing ones, then refreshes existing downloads. State is shared through Offline:
 * syncLock prevents overlapping passes, syncStatus holds the progress text, and active, progress
 * and errors track each download.
 */
package pro.lorsavel.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.offlineSyncMine(force: Boolean) {
    with(Offline) {
        // A pass already running makes this call return at once rather than wait, and the finally
        // below unlocks only a lock taken here.
        if (!syncLock.tryLock()) return
        try {
            // force skips the autoSync and Wi-Fi-only checks but never the network check.
            if (!force && !autoSync) return
            if (!online()) { syncStatus.value = "Нет сети"; return }
            if (!force && wifiOnly && metered()) { syncStatus.value = "Ждём Wi-Fi"; return }
            syncStatus.value = "Проверяю, что скачать…"
            // профиль → hasSub
            val user = Api.service.me().user ?: return
            hasSub = user.hasSub
            // голос — часть «моего»; при ошибке берём скачанные фильмы со своей озвучкой
            val voice = runCatching { Api.service.voiceMine().hashes }.getOrElse { _items.value.keys.filter { hasVoice(it) } }
            val purchased = (user.purchased + user.familyPurchased).toSet()
            // при ошибке синхронизации друзей берём сохранённый список
            val friends = runCatching { syncFriends() }.getOrDefault(friendsHashes())
            val want = (user.purchased + voice + user.favorites + friends).distinct()
            // убираем авто-скачанное, чего больше нет в списке
            _items.value.values.filter { it.auto && it.film.id !in want }.forEach { remove(it.film.id) }
            val todo = want.filter { !has(it) }
            todo.forEachIndexed { i, hash ->
                if (root.usableSpace < 1024L * 1024L * 1024L || autoBytes() > 4L * 1024 * 1024 * 1024) {
                    syncStatus.value = "Остановлено: мало места"; return
                }
                if (!force && wifiOnly && metered()) { syncStatus.value = "Ждём Wi-Fi"; return }
                syncStatus.value = "Скачиваю ${i + 1} из ${todo.size}…"
                val film = runCatching { filmOf(Api.service.filmDetail(hash)) }.getOrNull() ?: return@forEachIndexed
                val wantVideo = film.videoUrl.isNotBlank() && (!film.videoPlusOnly || user.hasSub)
                // add returns false when another download of this hash is running, so the film is
                // skipped.
                if (!synchronized(active) { active.add(hash) }) return@forEachIndexed
                progress.value = progress.value + (hash to 0f)
                try {
                    download(film, wantVideo, hash in purchased, true)
                } catch (e: CancellationException) {
                    throw e // отмена синхронизации не ошибка
                } catch (e: Exception) {
                    errors.value = errors.value + (hash to (e.message ?: "ошибка"))
                } finally {
                    synchronized(active) { active.remove(hash) }
                    progress.value = progress.value - hash
                }
            }
            syncStatus.value = "Проверяю обновления…"
            val refreshed = refreshAll(voice.toSet(), force)
            syncStatus.value = when {
                refreshed > 0 -> "Обновлено: $refreshed"
                todo.isEmpty() -> "Всё актуально"
                else -> "Готово"
            }
        } catch (e: CancellationException) {
            throw e // до общего catch: отмена не считается ошибкой
        } catch (e: Exception) { syncStatus.value = "Не получилось: ${e.message ?: e::class.java.simpleName}" }
        finally { syncLock.unlock() }
    }
}
