/*
 * Fetches the shared music catalogue and the user's own tunes as two independent requests, and
 * runCatching swallows each one's failure.
 */
package pro.lorsavel.app.voice

import android.content.Context
import android.widget.Toast
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.MusicCategory
import pro.lorsavel.app.data.MusicMineList

/** Загрузка списков музыки: общий каталог и собственные мелодии. */
internal suspend fun loadMusicLists(
    context: Context,
    mineList: androidx.compose.runtime.MutableState<MusicMineList?>,
    musicCats: androidx.compose.runtime.MutableState<List<MusicCategory>?>,
) {
    val cats = runCatching { Api.service.musicList() }.getOrNull()
    val mine = runCatching { Api.service.musicMine() }
    // The personal list is assigned even when it is null, so a failed request clears any earlier
    // value.
    mineList.value = mine.getOrNull()
    // Only a catalogue failure triggers the toast, and musicCats then keeps its previous value.
    if (cats == null) {
        Toast.makeText(context, "Не удалось загрузить мелодии. Проверьте связь.", Toast.LENGTH_LONG).show()
    } else {
        musicCats.value = cats.categories
    }
}
