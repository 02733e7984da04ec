/*
 * Builds the storage settings screen for downloaded films and the image cache, showing live state
 * from Offline's items, progress and syncStatus flows and sending changes back through Offline's
 * setters and actions. The toggles and the cache limit are copied into remembered state, so a pill
 * changes as soon as it is pressed. The `tick` counter forces the cache size to be read again
 * after a clear. Every row is a SettingsRow, which highlights when focused and answers to both focus and
 * clicks, and a `note` line at the bottom reports the last action.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.remoteClick
import pro.lorsavel.app.ui.surface

/**
 * At 1 GiB and above it shows one decimal of GiB, e.g. 1610612736 bytes gives "1.5 ГБ" in the
 * default locale's number format. Below that it rounds to the nearest MiB by adding half a MiB
 * before integer division: 786432 bytes gives (786432+524288)/1048576 = 1, so "1 МБ", and 0 gives
 * "0 МБ".
 */
private fun mbText(b: Long): String =
    if (b >= 1024L * 1024 * 1024) "%.1f ГБ".format(b / (1024.0 * 1024 * 1024))
    else "${(b + 512L * 1024) / (1024 * 1024)} МБ"

/**
 * Настройки скачивания: «Мои плёнки» и офлайн-озвучки хранятся всегда
 * и сами не удаляются; кэш картинок — отдельно, лимит авто или фиксированный.
 */
@Composable
fun StorageScreen(isTv: Boolean, onBack: () -> Unit, onOpenFilm: (Film) -> Unit) {
    val ctx = LocalContext.current
    // collectAsState recomposes the screen whenever Offline emits, so sizes, counts and the
    // download status stay current without polling.
    val items by Offline.items.collectAsState()
    val progress by Offline.progress.collectAsState()
    val status by Offline.syncStatus.collectAsState()
    // `tick` is used only as a remember key; incrementing it makes the cache size on the
    // cacheBytes line be computed again.
    var tick by remember { mutableStateOf(0) }
    // These start from Offline's values once and are not re-read afterwards; each click updates
    // the local copy and then pushes it through the matching setter.
    var wifiOnly by remember { mutableStateOf(Offline.wifiOnly) }
    var autoSync by remember { mutableStateOf(Offline.autoSync) }
    var mb by remember { mutableStateOf(Offline.cacheMb) }
    var confirmClear by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }

    // Keyed on tick, so the cache is measured only on first composition and after the clear-cache
    // row runs, not on every recomposition.
    val cacheBytes = remember(tick) { Offline.cacheBytes(ctx) }
    // Sum of all downloaded item sizes, 0 when nothing is downloaded; it feeds both the storage
    // row and the delete-all confirmation.
    val totalBytes = items.values.sumOf { it.bytes }

    val body = if (isTv) 19.sp else 15.sp
    val small = if (isTv) 16.sp else 12.sp
    val row = if (isTv) 52.dp else 44.dp

    Box(modifier = Modifier.fillMaxSize().background(bg)) {
        Column(modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (isTv) 40.dp else 16.dp, vertical = if (isTv) 32.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {

            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The size modifier is applied before SettingsRow's own fillMaxWidth and height, so it
                // fixes the back button to a square of the row height holding the back arrow.
                SettingsRow(row, onClick = onBack, modifier = Modifier.size(row), content = ComposableSingletonsStorageScreen.backArrow)
                Text("Настройки скачивания", color = ink,
                    fontSize = if (isTv) 28.sp else 20.sp, fontWeight = FontWeight.Bold)
            }
            // Caps the settings column at 640dp so rows don't stretch across wide or TV screens.
            Column(modifier = Modifier.widthIn(max = 640.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Spacer8()
                SectionTitle("Хранилище", small)
                // Sync starts only when no download is in progress, so repeated presses during a
                // sync do nothing.
                SettingsRow(row, onClick = { if (progress.isEmpty()) Offline.syncMine(true) }) {
                    Text("Мои плёнки · ${items.size}", color = ink, fontSize = body,
                        fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // While progress is non-empty the size is replaced by the current sync status.
                    Text(if (progress.isNotEmpty()) "скачиваю… $status" else mbText(totalBytes),
                        color = muted, fontSize = body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("  ↻", color = beam, fontSize = body, fontWeight = FontWeight.Bold)
                }
                // tick++ after clearing makes cacheBytes re-measure, so the shown size drops right
                // away.
                SettingsRow(row, onClick = {
                    Offline.clearCache(ctx); tick++
                    note = "Кэш очищен. Скачанные плёнки не тронуты."
                }) {
                    Text("Кэш картинок", color = ink, fontSize = body,
                        fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(mbText(cacheBytes), color = muted, fontSize = body)
                    Text("  ✕", color = beam, fontSize = body, fontWeight = FontWeight.Bold)
                }
                Text("Мои плёнки — купленное, избранное и озвучки: читаются без интернета " +
                    "и не удаляются сами. Кэш — недавно просмотренное, стирается само, самое " +
                    "давнее первым. ↻ — скачать моё сейчас, ✕ — очистить кэш.",
                    color = muted, fontSize = small, lineHeight = if (isTv) 21.sp else 16.sp)

                Spacer8()
                SectionTitle("Правила", small)
                // The local flag is flipped first, so the setter receives the new value, not the
                // old one.
                SettingsRow(row, onClick = { wifiOnly = !wifiOnly; Offline.setWifiOnly(wifiOnly) }) {
                    Text("Только по Wi-Fi", color = ink, fontSize = body,
                        fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Pill(if (wifiOnly) "Да" else "Нет", wifiOnly, body)
                }
                SettingsRow(row, onClick = { autoSync = !autoSync; Offline.setAutoSync(autoSync) }) {
                    Text("Скачивать моё само", color = ink, fontSize = body,
                        fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Pill(if (autoSync) "Да" else "Нет", autoSync, body)
                }
                // Any value outside 0, 500 and 1024 falls to the else branch, so 2048 or an
                // unexpected stored value such as 300 goes back to 0, which is shown as auto.
                SettingsRow(row, onClick = {
                    // по кругу: авто → 500 МБ → 1 ГБ → 2 ГБ → авто
                    mb = when (mb) { 0 -> 500; 500 -> 1024; 1024 -> 2048; else -> 0 }
                    Offline.setCacheMb(mb)
                    note = "Новый лимит кэша применится при следующем запуске приложения."
                }) {
                    Text("Лимит кэша", color = ink, fontSize = body,
                        fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // 0 shows "авто", 1024 shows "1 ГБ", 2048 shows "2 ГБ", 500 shows "500 МБ".
                    // The GiB label uses integer division, so 1536 would show "1 ГБ". `on` is
                    // always false here, so this pill is never filled.
                    Pill(when { mb == 0 -> "авто"
                        mb >= 1024 -> "${mb / 1024} ГБ"; else -> "$mb МБ" }, false, body)
                }

                Spacer8()
                SectionTitle("Скачанные плёнки", small)
                if (items.isEmpty()) {
                    Text("Пока ничего не скачано.", color = muted, fontSize = body)
                }
                // Sorted by title on each recomposition; sortedBy is stable, so equal titles keep
                // the map's iteration order.
                items.values.sortedBy { it.film.title }.forEach { meta ->
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The film row takes the remaining width with weight, leaving room for the
                        // square delete button beside it.
                        SettingsRow(row, onClick = { onOpenFilm(meta.film) },
                            modifier = Modifier.weight(1f)) {
                            Text("▶", color = beam, fontSize = body)
                            Text("  " + meta.film.title, color = ink, fontSize = body,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f))
                            Text(mbText(meta.bytes), color = muted, fontSize = small, maxLines = 1)
                        }
                        // Removes one film by id; the list redraws when Offline.items emits the
                        // change.
                        SettingsRow(row, onClick = { Offline.remove(meta.film.id) },
                            modifier = Modifier.size(row)) {
                            Text("✕", color = muted, fontSize = body, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                if (items.isNotEmpty()) {
                    Spacer8()
                    // первое нажатие просит подтверждения, второе удаляет
                    SettingsRow(row, onClick = {
                        if (confirmClear) { Offline.removeAll(); confirmClear = false
                            note = "Скачанное удалено." }
                        else confirmClear = true
                    }) {
                        // The confirmation text includes the total size, so the user sees how much
                        // will be freed.
                        Text(if (confirmClear) "Точно удалить всё (${mbText(totalBytes)})? Нажмите ещё раз"
                        else "Удалить всё скачанное", color = if (confirmClear) beam else muted,
                            fontSize = body, fontWeight = FontWeight.Bold)
                    }
                }
                // Only the latest message is shown; it stays until another action replaces it.
                note?.let { Text(it, color = beam, fontSize = small) }
            }
        }
    }
}

@Composable
private fun Spacer8() {
    // Together with the parent's 6dp spacing on each side, this leaves a 20dp gap between
    // sections.
    Box(Modifier.size(8.dp))
}

@Composable
private fun SectionTitle(text: String, size: TextUnit) {
    // Locale.ROOT makes the uppercasing independent of the device's locale.
    Text(text.uppercase(Locale.ROOT), color = muted, fontSize = size,
        fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

@Composable
private fun Pill(text: String, on: Boolean, size: TextUnit) {
    // RoundedCornerShape(50) means 50 percent corners, which gives fully rounded ends. When on,
    // the pill is filled with beam and its text is drawn in bg so it stays readable.
    Box(modifier = Modifier.clip(RoundedCornerShape(50))
        .background(if (on) beam else Color.Transparent)
        .border(1.dp, if (on) beam else line, RoundedCornerShape(50))
        .padding(horizontal = 14.dp, vertical = 4.dp)) {
        Text(text, color = if (on) bg else ink, fontSize = size, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SettingsRow(h: Dp, onClick: () -> Unit,
                        modifier: Modifier = Modifier,
                        content: @Composable RowScope.() -> Unit) {
    // One interaction source is shared by focusable and clickable, so `focused` reflects focus
    // from either path and drives the highlight.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    // clip comes before background and border so both follow the rounded shape. indication = null
    // removes the ripple, which leaves the focus highlight as the only visual feedback.
    // remoteClick and clickable receive the same onClick.
    Row(modifier = modifier.fillMaxWidth().height(h)
        .clip(RoundedCornerShape(12.dp))
        .background(if (focused) surface else Color.Transparent)
        .border(if (focused) 2.dp else 1.dp, if (focused) beam else line, RoundedCornerShape(12.dp))
        .remoteClick(onClick)
        .focusable(interactionSource = src)
        .clickable(interactionSource = src, indication = null, onClick = onClick)
        .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically, content = content)
}
