/*
 * Captures a film, scope, context and favorites states so that calling it with no arguments runs
 * removeFav.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Film

internal class RemoveFavAction15(private val f: Film,private val scope: CoroutineScope,
    private val favIds: MutableState<Set<String>>,
    private val ctx: Context,
    private val films: MutableState<List<Film>>) : () -> Unit {
    /**
     * removeFav takes the film last, unlike this constructor.
     */
    override fun invoke() = removeFav(scope, favIds, ctx, films, f)
}
