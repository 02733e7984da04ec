/*
 * Packs a film with the scope, context, favorite-id state and film-list state into a no-argument
 * function that forwards them all to removeFav.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Film

internal class RemoveFavoriteAction(
    private val film: Film,
    private val scope: CoroutineScope,
    private val favIds: MutableState<Set<String>>,
    private val context: Context,
    private val films: MutableState<List<Film>>
) : () -> Unit {
    override fun invoke() {
        // Удалить фильм из избранного.
        removeFav(scope, favIds, context, films, film)
    }
}
