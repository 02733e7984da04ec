/*
 * What the phone catalog's grid and the TV home's list both do while the catalog is shown: a
 * search from the phone remote (RemoteMedia.searchTick) shows its results from the top, and the
 * next portion is wanted once the last visible item is among the last ones.
 */
package pro.lorsavel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/**
 * Calls [scrollToTop] once for each new remote search, and is true while [lastVisible] (null when
 * nothing is laid out) is within [rest] items of [total], a non-empty list's end.
 */
@Composable
fun catalogNearEnd(rest: Int, scrollToTop: suspend () -> Unit, lastVisible: () -> Int?, total: () -> Int): Boolean {
    val searchTick by RemoteMedia.searchTick.collectAsState()
    LaunchedEffect(searchTick) {
        if (searchTick != RemoteMedia.handledSearchTick) {
            RemoteMedia.handledSearchTick = searchTick
            scrollToTop()
        }
    }
    val nearEnd by remember {
        derivedStateOf { total() > 0 && (lastVisible() ?: -1) >= total() - rest }
    }
    return nearEnd
}
