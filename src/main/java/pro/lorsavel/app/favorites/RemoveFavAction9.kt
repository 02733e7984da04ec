/*
 * Stores a film with its scope, context and favorites states, so a plain call removes it via
 * removeFav.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Film

internal class RemoveFavAction9(private val f: Film,private val scope: CoroutineScope,
    private val favIds: MutableState<Set<String>>,
    private val ctx: Context,
    private val films: MutableState<List<Film>>) : () -> Unit {
    /**
     * The film is passed last to removeFav.
     */
    override fun invoke() = removeFav(scope, favIds, ctx, films, f)
}
