/*
 * The home screen: the catalog over the bottom navigation (catalog, favourites, blog, cabinet).
 * The favourites, blog and cabinet tabs only set the activity's flags; their screens are shown
 * from the activity's state.
 */
package pro.lorsavel.app.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import pro.lorsavel.app.CatalogViewModel
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.remoteClick
import pro.lorsavel.app.ui.surface

@Composable
internal fun PhoneHome(activity: MainActivity) {
    // viewModel() here takes its owner from the composition, so repeated recompositions get the
    // same CatalogViewModel.
    val vm: CatalogViewModel = viewModel()
    // SideEffect runs after every successful composition. The activity's catalogVmRef therefore
    // points at the same view model the catalog shows.
    SideEffect { activity.catalogVmRef = vm }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the catalog all the height the bottom navigation leaves.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            PhoneCatalog(
                vm, onOpenFilm = activity::openFilm, onOpenTales = { activity.showTales = true },
                onOpenRemote = { activity.showRemote = true }, onPromo = BannerOpenPromoAction(activity),
            )
        }
        if (!activity.isTv) BottomNav(activity)
    }
}

@Composable
private fun BottomNav(activity: MainActivity) {
    // The catalog tab lights up whenever none of the three tab flags is set, even if a screen such
    // as a film card is open over the catalog.
    val onCatalog = !activity.showFavorites && !activity.showBlog && !activity.showCabinet
    Row(
        Modifier.fillMaxWidth().background(surface).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The catalog tab clears every screen over the catalog, so the home shows.
        NavIcon("Каталог", onCatalog, ComposableSingletonsMainActivityKt.catalogIcon) {
            activity.closeScreensOverCatalog()
        }
        NavIcon("Избранное", activity.showFavorites, ComposableSingletonsMainActivityKt.favoriteIcon) {
            // Each tab clears every screen first and then raises its own flag. Going from the
            // cabinet to the blog therefore leaves only the blog open.
            activity.closeScreensOverCatalog(); activity.showFavorites = true
        }
        NavIcon("Блог", activity.showBlog, ComposableSingletonsMainActivityKt.blogIcon) {
            activity.closeScreensOverCatalog(); activity.showBlog = true
        }
        NavIcon("Кабинет", activity.showCabinet, ComposableSingletonsMainActivityKt.cabinetIcon) {
            activity.closeScreensOverCatalog(); activity.showCabinet = true
        }
    }
}

@Composable
private fun NavIcon(label: String, selected: Boolean, icon: @Composable (Color) -> Unit, onClick: () -> Unit) {
    // Both the remote click and a tap call the same onClick. A selected tab's icon takes the beam
    // tint.
    Box(
        Modifier.semantics { contentDescription = label }.remoteClick(onClick).clickable(onClick = onClick).padding(8.dp),
    ) {
        icon(if (selected) beam else muted)
    }
}
