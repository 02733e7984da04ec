/*
 * Renders one catalog grid cell. It picks the film by index and gives only the first tile the
 * shared focus requester. It shows genres only when the edition filter is cartoon and always shows
 * the rating.
 */
package pro.lorsavel.app.phone

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import pro.lorsavel.app.CatalogViewModel
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.ui.FilmTile

internal class PhoneCatalogFilmItem(
  private val items: List<Film>,
  private val filters: CatalogViewModel.Filters,
  private val firstItemFocus: FocusRequester,
  private val onOpenFilm: (Film) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val film = items[index]
    val firstItem = index == 0
    val showGenres = filters.edition == "cartoon"
    // Only index 0 carries the requester, so requesting firstItemFocus lands on the first tile.
    val tileModifier = if (firstItem) {
      Modifier.focusRequester(firstItemFocus)
    } else {
      Modifier
    }
    // Remembering with callback and film as keys keeps the same click object across recompositions
    // until either changes.
    val open = remember(onOpenFilm, film) { PhoneCatalogOpenFilm(onOpenFilm, film) }
    FilmTile(
      film = film,
      onClick = open,
      modifier = tileModifier,
      showGenres = showGenres,
      showRating = true,
    )
  }
}
