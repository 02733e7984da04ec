/*
 * Provides helpers for the cabinet screen: a paid-slot click handler that forwards the slot's
 * subscription id, a copier that puts the family invite link on the clipboard, and a composable
 * listing subscription devices against the concurrent limit. The device list switches between a TV
 * and a phone layout, and each row's action hands that device's id to the caller's onForget
 * callback.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.DevicesResponse
import pro.lorsavel.app.data.FamilyPaidSlot
import pro.lorsavel.app.data.FamilyState
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted

// Click handler of a paid family slot: passes the slot's subscription id on.
private fun onPaidSlotClick(
    onSelect: (String) -> Unit,
    slot: FamilyPaidSlot,
) {
    onSelect(slot.subscriptionId)
}

// Puts the family invite link on the clipboard.
private fun copyInviteUrl(clipboard: ClipboardManager, family: FamilyState) {
    clipboard.setText(AnnotatedString(family.inviteUrl))
}

// ---------- Устройства и лимит одновременных подключений ----------

// Lists the devices using the subscription; each row lets the user disconnect its device.
@Composable
private fun DevicesSection(
    devices: DevicesResponse?,
    isTv: Boolean,
    onForget: (String) -> Unit,
) {
    // Emits nothing at all, not even the title or counter, when the response is absent or lists no
    // devices.
    if (devices == null || devices.devices.isEmpty()) return
    // The TV layout uses larger type for both the title and the body text.
    val titleSize = if (isTv) 21.sp else 17.sp
    val bodySize = if (isTv) 15.sp else 12.5.sp

    // On TV the used/limit count is written inside the explanation, which is capped at 620dp wide.
    // Otherwise the explanation goes to TitleWithHelp and the count appears on its own line.
    if (isTv) {
        Text("Устройства", color = ink, fontSize = titleSize, fontWeight = FontWeight.Bold)
        Text(
            "Подписка Lorsavel+ работает не более чем на ${devices.limit} устройствах одновременно (${devices.devices.size} из ${devices.limit} сейчас занято). Отключите то, которым больше не пользуетесь, чтобы освободить место для нового.",
            modifier = Modifier.fillMaxWidth().widthIn(max = 620.dp),
            color = muted,
            fontSize = bodySize,
        )
    } else {
        TitleWithHelp(
            "Устройства",
            titleSize,
            "Подписка Lorsavel+ работает не более чем на ${devices.limit} устройствах одновременно. Отключите то, которым больше не пользуетесь, чтобы освободить место для нового.",
        )
        Text("${devices.devices.size} из ${devices.limit}", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    // lastSeen is treated as seconds and multiplied by 1000 for Date. A value of 0 or below leaves
    // seen empty.
    devices.devices.forEach { d ->
        val seen = if (d.lastSeen > 0) {
            "последний вход: " + java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale("ru"))
                .format(java.util.Date(d.lastSeen * 1000))
        } else ""
        // The row text is the label alone when seen is empty. Otherwise " · " and the formatted
        // date are appended to it.
        FamRow(
            "${d.label}" + (if (seen.isNotEmpty()) " · $seen" else ""),
            isTv,
            "Отключить",
        ) { onForget(d.deviceId) }
    }
}
