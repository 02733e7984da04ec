/*
 * Shows the signed-in user's own voice-overs as a collapsible card. The list comes from
 * `Api.service.voiceMineList()` inside a `LaunchedEffect` keyed on a counter. Three remembered
 * states drive the UI: the fetched list, the expanded flag and whether the purchase dialog is
 * open. Items open through `openVoiceMineFilm`. The dialog gets the list and the two state
 * holders, so it can close itself or change the reload counter.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.VoiceMineList
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.surface
import pro.lorsavel.app.voice.VoiceBuyDialog
import pro.lorsavel.app.voice.voiceQuotaLine

/**
 * The user's own voice-overs: loads the list (reloaded when [reloadKey] changes)
 * and shows it under an expandable header.
 */
@Composable
private fun VoiceMineSection(
    onOpenFilm: (Film) -> Unit,
    isTv: Boolean = false,
) {
    // Stays null until the first fetch finishes. A null here hides the whole section.
    val listState = remember { mutableStateOf<VoiceMineList?>(null) }
    val dialogOpen = remember { mutableStateOf(false) }
    // The value only matters as the effect key. Any change to it refetches the list.
    val reloadKey = remember { mutableStateOf(0) }
    val context = LocalContext.current
    // Runs on first composition and again each time `reloadKey.value` changes. `runCatching` turns
    // any thrown exception into null instead of crashing the composition.
    LaunchedEffect(reloadKey.value) {
        listState.value = runCatching { Api.service.voiceMineList() }.getOrNull()
    }
    // Before the first load, or after a failed fetch, nothing is drawn. During a refetch the
    // previous list stays visible until the new result replaces it.
    val list = listState.value ?: return
    // Maps `item.source` codes to display labels. An unknown code falls back to an empty string
    // further down.
    val sourceLabels = mapOf("free" to "бесплатная", "sub" to "по подписке", "slot" to "купленная")
    // Starts collapsed, so only the header row shows until the user taps it.
    val expanded = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The whole header row is the tap target that flips `expanded`.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(beam.copy(alpha = 0.16f))
            .border(1.dp, beam, RoundedCornerShape(14.dp))
            .clickable { expanded.value = !expanded.value }
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Мои озвучки",
            modifier = Modifier.weight(1f),
            color = ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
        // For example, three items show "3 шт." and an empty list shows "пока нет".
        Text(
            if (list.items.isEmpty()) "пока нет" else "${list.items.size} шт.",
            color = muted,
            fontSize = 14.sp,
        )
        Box(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(beam)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            Text(
                if (expanded.value) "Скрыть ▲" else "Показать ▼",
                color = bg,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // The quota line, items and action are composed only while expanded.
    if (expanded.value) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(surface)
                .border(1.dp, line, RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                voiceQuotaLine(list.quota),
                color = ink,
                fontSize = 14.sp,
            )
            list.items.forEach { item ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Falls back to `filmHash` when the title is blank. The tap passes the
                    // composition's coroutine scope, so work launched there is cancelled when the
                    // section leaves composition.
                    Text(
                        item.title.ifBlank { item.filmHash },
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { scope.launch { openVoiceMineFilm(item, onOpenFilm) } }
                            .padding(vertical = 8.dp),
                        color = beam,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // Source "sub" with versions 3 gives "по подписке · версий: 3". With versions
                    // 1 only the label shows. An unknown source with versions 2 gives " · версий:
                    // 2".
                    Text(
                        (sourceLabels[item.source] ?: "") +
                            if (item.versions > 1) " · версий: ${item.versions}" else "",
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
            }
            if (list.items.isEmpty()) {
                Text("Своих озвучек пока нет.", color = muted, fontSize = 13.sp)
            }
            // On TV the purchase button is replaced by a text hint, so this section never opens
            // the dialog there.
            if (isTv) {
                Text(
                    "Озвучить диафильм можно в приложениях и на сайте Lorsavel.pro.",
                    color = muted,
                    fontSize = 15.sp,
                )
            } else {
                CabButton(
                    "Докупить озвучки",
                    outlined = false,
                    compact = true,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { dialogOpen.value = true },
                )
            }
        }
    }
    // `usePlatformDefaultWidth = false` drops the platform's default dialog width, so the content
    // sets its own size.
    if (dialogOpen.value) {
        Dialog(
            onDismissRequest = { dialogOpen.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Setting `dialogOpen` to false closes the dialog. Any change to `reloadKey` reruns
            // the effect above and refetches the list.
            VoiceBuyDialog(list.quota, { dialogOpen.value = false; reloadKey.value++ }, { dialogOpen.value = false }, {}, false)
        }
    }
}
