/*
 * The home on a TV: tvhome.TvHomeScreen over the activity's catalog model. It leaves while a
 * screen covers it (its scroll positions wait in TvRestore), so the hero's video stops meanwhile.
 */
package pro.lorsavel.app.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import pro.lorsavel.app.CatalogViewModel
import pro.lorsavel.app.tvhome.TvHomeScreen

@Composable
internal fun TvHome(activity: MainActivity) {
    val vm: CatalogViewModel = viewModel()
    SideEffect { activity.catalogVmRef = vm }
    val covered = with(activity) {
        filmCard != null || colorings != null || reader != null || voiceScreen != null || videoPlay != null || discussion != null ||
            promoScreen != null || blogSlug != null || showBlog || showFavorites || showCabinet || showPlus || showAbout || showTales
    }
    if (covered) return
    TvHomeScreen(
        vm,
        onOpenFilm = activity::openFilm,
        onFavorites = { activity.showFavorites = true },
        onCabinet = { activity.showCabinet = true },
        onBlog = { activity.showBlog = true },
        onTales = { activity.showTales = true },
    )
}
