/*
 * Defines ready-made composable slot contents as top-level values that a screen passes by
 * reference into text fields, lazy lists, buttons and icon rows. Each value's receiver type
 * decides where it fits. LazyItemScope values go into lazy list items, the RowScope value goes
 * into a row-scoped content slot such as a button's, and the Color-taking values draw with
 * whatever tint the caller passes. None of them hold state.
 */
package pro.lorsavel.app.tvhome

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.IconBlog
import pro.lorsavel.app.ui.IconCabinet
import pro.lorsavel.app.ui.IconFavorite
import pro.lorsavel.app.ui.IconSearch
import pro.lorsavel.app.ui.IconTheme
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted

/**
 * Uses the muted colour, the same as the leading search icon below, so the hint and icon read as
 * one inactive field.
 */
internal val searchPlaceholder = @Composable {
  Text("Поиск по названию или автору", color = muted, fontSize = 19.sp)
}

internal val searchLeadingIcon = @Composable {
  IconSearch(muted)
}

/**
 * Full-width, centred spinner with 40dp padding, larger than the page spinner below.
 */
internal val listLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
  Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = beam)
  }
}

/**
 * The text asks the user to change the query or clear filters, so it fits only where filters
 * exist.
 */
internal val emptyResultsMessage: @Composable LazyItemScope.() -> Unit = {
  Text("Ничего не нашлось. Попробуйте другой запрос или снимите фильтры.", modifier = Modifier.padding(32.dp), color = muted, fontSize = 18.sp)
}

internal val pageLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
  Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = beam)
  }
}

internal val allFilmsHeader: @Composable LazyItemScope.() -> Unit = {
  Text("Все диафильмы", Modifier.padding(start = 16.dp, top = 24.dp, end = 0.dp, bottom = 10.dp), color = ink, fontSize = 25.sp, fontWeight = FontWeight.Bold)
}

/**
 * Fixed 80×120dp box holding a 24dp spinner, so it sits inline inside a horizontal row instead of
 * stretching full width.
 */
internal val rowLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
  Box(Modifier.width(80.dp).height(120.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(Modifier.size(24.dp), color = beam)
  }
}

/**
 * The RowScope receiver means it can go only into a row-scoped content slot.
 */
internal val watchButtonLabel: @Composable RowScope.() -> Unit = {
  Text("▶  Смотреть диафильм", fontSize = 19.sp, fontWeight = FontWeight.Bold)
}

// Icon slots below receive their tint colour as the lambda argument.
internal val closeGlyph: @Composable (Color) -> Unit = {
  Text("✕", color = it, fontSize = 21.sp)
}

/**
 * All four icons share a fixed 36dp size so they line up at one height.
 */
internal val favoriteIcon: @Composable (Color) -> Unit = {
  IconFavorite(it, Modifier.size(36.dp))
}

internal val cabinetIcon: @Composable (Color) -> Unit = {
  IconCabinet(it, Modifier.size(36.dp))
}

internal val themeIcon: @Composable (Color) -> Unit = {
  IconTheme(it, Modifier.size(36.dp))
}

internal val blogIcon: @Composable (Color) -> Unit = {
  IconBlog(it, Modifier.size(36.dp))
}
