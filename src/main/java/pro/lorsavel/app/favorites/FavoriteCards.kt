/*
 * The two cards of the favorites grid: a film tile that opens the film (with a remove action when
 * one is given), and a friend's voice-over: the film tile over a one-line credit caption, which
 * opens the shared voice unless its author revoked it.
 */
package pro.lorsavel.app.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.VoiceSavedItem
import pro.lorsavel.app.ui.FilmTile
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.muted

@Composable
fun FavoriteCard(film: Film, isTv: Boolean, onOpenFilm: (Film) -> Unit, onRemove: (() -> Unit)?) {
    FilmTile(film, remember(onOpenFilm, film) { OpenFilmAction(onOpenFilm, film) }, null, onRemove, isTv)
}

@Composable
fun FriendVoiceCard(film: Film, saved: VoiceSavedItem, onOpenSharedVoice: (Film, String) -> Unit, isTv: Boolean = false, onRemove: (() -> Unit)? = null) {
    val context = LocalContext.current
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FilmTile(film, remember(saved, context, onOpenSharedVoice, film) { SharedVoiceAction(saved, context, onOpenSharedVoice, film) }, null, onRemove, isTv)
        // A revoked item hides the author's name and shows a notice dimmed to 70% of muted
        // instead.
        Text(
            text = if (!saved.revoked) "Озвучил(а): " + saved.author else "Автор отозвал",
            modifier = Modifier.padding(top = 4.dp),
            color = if (!saved.revoked) beam else muted.copy(alpha = 0.7f),
            fontSize = 12.sp,
            maxLines = 1)
    }
}
