/*
 * Draws one cell of a lazy grid of saved voice recordings. The grid calls an instance with an
 * index, and the instance picks that film and its saved voice and shows them as a FriendVoiceCard
 * (a film tile above a one-line credit caption; a tap opens the shared voice). The tile's remove
 * action is built from rmScope, context and the shared friends state.
 */
package pro.lorsavel.app.favorites

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.VoiceSavedItem
import pro.lorsavel.app.ui.FilmTile
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.muted

@Suppress("LongParameterList", "LongMethod")
class FavoritesFriendVoiceCell(
    private val items: List<Triple<Film, VoiceSavedItem, *>>,
    private val context: Context,
    private val onOpenSharedVoice: (Film, String) -> Unit,
    private val rmScope: CoroutineScope,
    private val isTv: Boolean,
    private val friends: MutableState<List<Triple<Film, VoiceSavedItem, Unit>>>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The Triple's third part is never read here, and an index outside items throws.
        val (film, item, _) = items[index]
        // The remove action is rebuilt only when rmScope, item or context change, and friends is
        // passed in but is not a key.
        FriendVoiceCard(film, item, onOpenSharedVoice, isTv,
            remember(rmScope, item, context) { RemoveSharedVoiceAction(rmScope, item, context, friends) })
    }
}
