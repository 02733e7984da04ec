/*
 * Holds a film, coroutine scope, context and the favorite-id and film-list states, and forwards
 * them all to removeFav.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Film

internal class RemoveFavAction3(private val f: Film,private val scope: CoroutineScope,
    private val favIds: MutableState<Set<String>>,
    private val ctx: Context,
    private val films: MutableState<List<Film>>) : () -> Unit {
    /**
     * The film moves to the last argument of removeFav.
     */
    override fun invoke() = removeFav(scope, favIds, ctx, films, f)
}
