/*
 * A film's tile in the catalog, favourites and cabinet grids: the cover with the edition badges,
 * the rating and genres when asked, the title, and a remove button when onRemove is given.
 */
package pro.lorsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.coverUrl

@Composable
fun FilmTile(
    film: Film,
    onClick: () -> Unit,
    modifier: Modifier? = Modifier,
    onRemove: (() -> Unit)? = null,
    isTv: Boolean = false,
    large: Boolean = false,
    showGenres: Boolean = false,
    showRating: Boolean = false,
) {
    Column((modifier ?: Modifier).remoteClick(onClick).clickable(onClick = onClick).padding(4.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(RoundedCornerShape(10.dp)).background(surface)) {
            FilmTileCover(film)
            Box(Modifier.align(Alignment.TopStart).padding(6.dp)) { EditionBadgesRow(film, if (large) 22.dp else 18.dp) }
            if (showRating) RatingBadge(film, modifier = Modifier.align(Alignment.BottomStart).padding(6.dp))
            if (onRemove != null) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(6.dp).size(30.dp).clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onRemove),
                    contentAlignment = Alignment.Center,
                ) { IconTrash(Color.White, Modifier.size(18.dp)) }
            }
        }
        Text(
            film.title, color = ink, fontSize = if (large || isTv) 15.sp else 13.sp, fontWeight = FontWeight.Bold,
            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp),
        )
        if (showGenres && film.genre.isNotBlank()) {
            Text(film.genre, color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun FilmTileCover(film: Film) {
    NetImage(coverUrl(film.cover), film.title, Modifier.fillMaxSize())
}
