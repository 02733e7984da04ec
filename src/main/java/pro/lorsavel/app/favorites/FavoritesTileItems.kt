/*
 * Draws one cell of a lazy grid of saved voice recordings. The grid calls an instance with an
 * index, and the instance picks that film and its saved voice and shows a film tile above a
 * one-line credit caption. Tapping the tile passes the voice and film to onOpenSharedVoice. The
 * tile's remove action is built from rmScope, context and the shared friends state.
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
class FavoritesTileItems(
    private val items: List<Triple<Film, VoiceSavedItem, *>>,
    private val context: Context,
    private val onOpenSharedVoice: (VoiceSavedItem, Film) -> Unit,
    private val rmScope: CoroutineScope,
    private val isTv: Boolean,
    private val friends: MutableState<List<FriendDto>>,
) : @Composable LazyGridItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The Triple's third part is never read here, and an index outside items throws.
        val (film, item, _) = items[index]
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Both actions are remembered, so the tile keeps the same lambdas until a key changes.
            // The remove action is rebuilt only when rmScope, item or context change, and friends
            // is passed in but is not a key.
            FilmTile(
                film, remember(item, context, onOpenSharedVoice, film) { voiceClickAction(item, onOpenSharedVoice, film) }, null, remember(rmScope, item, context) { removeSavedVoiceAction(rmScope, item, context, friends) }, isTv
            )
            // A revoked item hides the author's name and shows a notice dimmed to 70% of muted
            // instead.
            Text(
                text = if (!item.revoked) "Озвучил(а): " + item.author else "Автор отозвал",
                modifier = Modifier.padding(top = 4.dp),
                color = if (!item.revoked) beam else muted.copy(alpha = 0.7f),
                fontSize = 12.sp,
                maxLines = 1)
        }
    }
}

private fun voiceClickAction(item: VoiceSavedItem, onOpen: (VoiceSavedItem, Film) -> Unit, film: Film): () -> Unit = { onOpen(item, film) }
