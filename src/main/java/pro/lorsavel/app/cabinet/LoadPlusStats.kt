/*
 * Fetches PLUS counts and writes them into Compose states; any thrown exception nulls both.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api

/** Сколько HD-диафильмов и видео в PLUS; при ошибке или неподходящем числе — null. */
suspend fun loadPlusStats(hdCount: MutableState<Int?>, videoCount: MutableState<Int?>) {
    val s = runCatching { Api.service.plusStats() }.getOrNull()
    hdCount.value = s?.hdCount?.takeIf { it >= 0 }
    // Unlike hdCount, a zero here becomes null.
    videoCount.value = s?.videoCount?.takeIf { it > 0 }
}
