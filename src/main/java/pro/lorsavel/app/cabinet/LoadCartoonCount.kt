/*
 * Stores the total from page 1 of the cartoon film listing in a Compose state.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api

/** Сколько мультфильмов — total фильмов с genre=cartoon (список отбрасываем). */
suspend fun loadCartoonCount(cartoonCount: MutableState<Int?>) {
    val total = runCatching {
        Api.service.films(
            genre = "cartoon",
        ).total
    }.getOrNull()
    // A failed call or a negative total leaves null.
    cartoonCount.value = total?.takeIf { it >= 0 }
}
