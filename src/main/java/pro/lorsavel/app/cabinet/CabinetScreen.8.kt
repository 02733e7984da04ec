/*
 * Compose pieces for a cabinet screen. A section loads the user's voice list through a suspend
 * callback and hides its items behind a +/− toggle. Tapping an item passes it to onPick. A buy
 * button opens a dialog, and the dialog's first callback closes it and bumps a counter that makes
 * the section load the list again. A helper draws a bold title with an optional help bubble.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.VoiceMineItem
import pro.lorsavel.app.data.VoiceMineList
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.voice.VoiceBuyDialog

@Composable
private fun VoiceMineSection(
    load: suspend () -> VoiceMineList,
    onPick: (VoiceMineItem) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var mine by remember { mutableStateOf<VoiceMineList?>(null) }
    var showBuy by remember { mutableStateOf(false) }
    // Bumped after a purchase so the list is loaded again.
    var reloadTick by remember { mutableStateOf(0) }
    var expanded by remember { mutableStateOf(false) }

    // Keyed on reloadTick, so each bump cancels and restarts the effect and calls load again. The
    // old list stays on screen until the new one arrives, because mine is not cleared first.
    LaunchedEffect(reloadTick) { mine = load() }

    val list = mine
    // Nothing is drawn until the first load returns, so the buy dialog always gets a loaded quota.
    if (list != null) {
        Column {
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "−" else "+")
            }
            if (expanded) {
                list.items.forEach { item ->
                    TextButton(onClick = { scope.launch { onPick(item) } }) {
                        Text(item.title)
                    }
                }
            }
            TextButton(onClick = { showBuy = true }) {
                Text("Купить")
            }
        }

        if (showBuy) {
            VoiceBuyDialog(
                list.quota,
                { showBuy = false; reloadTick++ },
                { showBuy = false },
                {},
                false,
            )
        }
    }
}

@Composable
private fun TitleWithHelp(title: String, size: TextUnit, help: String?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = ink, fontSize = size, fontWeight = FontWeight.Bold)
        // With a null help, the row holds only the title.
        if (help != null) HelpBubble(help)
    }
}
