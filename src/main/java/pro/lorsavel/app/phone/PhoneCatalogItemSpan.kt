/*
 * Adapts a span function of scope, index and film to the scope-and-index shape by reading the film
 * from items.
 */
package pro.lorsavel.app.phone

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import pro.lorsavel.app.data.Film

internal class PhoneCatalogItemSpan(
  private val span: (LazyGridItemSpanScope, index: Int, film: Film) -> GridItemSpan,
  private val items: List<Film>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * An index outside items throws here before span is called.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
    span(scope, index, items[index])
}
