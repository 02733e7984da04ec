/*
 * Renders the family-access block of the cabinet from a FamilyState and picks one of two layouts
 * by role. A "member" sees only a banner with the owner and expiry. Any other role is treated as
 * the owner, who sees members, paid extra slots and invite controls. Every action goes up through
 * callbacks, so the composable keeps no state of its own. busy only swaps button labels to a
 * progress wording, and isTv enlarges fonts and prints the rule text inline instead of passing it
 * to TitleWithHelp.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.data.FamilyState
import pro.lorsavel.app.ui.Ink
import pro.lorsavel.app.ui.Muted

/** Семейный доступ. Владелец: участники, платные доп-места, одноразовая
 *  ссылка-приглашение и отзыв. Участник: баннер с владельцем и сроком. */
@Composable private fun FamilySection(state: FamilyState?, isTv: Boolean, busy: Boolean,
    onInvite: () -> Unit, onRevoke: () -> Unit, onRemove: (String) -> Unit,
    onBuySlot: () -> Unit, onCancelSlot: (String) -> Unit) {
    // A null state renders nothing at all.
    val f = state ?: return
    val titleSize = if (isTv) 21.sp else 17.sp
    val textSize = if (isTv) 15.sp else 12.5.sp
    if (f.role == "member") {
        // Участник семьи — только баннер-инфо, без приглашений/участников (видит их владелец).
        Text("Семейный доступ", color = Ink, fontSize = titleSize, fontWeight = FontWeight.Bold)
        // until is in seconds, and multiplying by 1000 gives Date its milliseconds: 1700000000
        // becomes 1700000000000. Zero or a negative value leaves until empty, so an active
        // subscription falls back to "Она активна."
        val until = if (f.until > 0)
            "до " + SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(f.until * 1000L))
        else ""
        // A missing owner drops the dash suffix, and the sentence still reads correctly.
        val who = f.owner?.let { " — $it" } ?: ""
        val text = if (f.active)
            "👨‍👩‍👧 Вы пользуетесь подпиской$who. " + (if (until.isNotEmpty()) "Она действует $until." else "Она активна.")
        else
            "👨‍👩‍👧 Вы пользуетесь подпиской$who. Сейчас она неактивна, поэтому доступ закрыт."
        Text(text, color = Muted, fontSize = textSize, modifier = Modifier.fillMaxWidth().widthIn(max = 620.dp))
        // The early return keeps a member from reaching the owner controls below.
        return
    }
    // Владелец. Секцию показываем только при подписке или если уже есть участники
    // либо доплатные места.
    if (!f.hasSub && f.members.isEmpty() && f.paidSlots.isEmpty()) return
    val rule = "Подпиской можно бесплатно поделиться с одним членом семьи — ему откроется всё то же самое: диафильмы на сайте, премиум-бот и закрытый канал. Лимиты общие с вами, а не удваиваются. Нужно больше одного места — остальные платные: докупить ещё можно за ${f.slotPrice} ₽/мес, отдельной подпиской."
    // On TV the help argument is null, and the next line shows the rule as plain text instead.
    TitleWithHelp("Семейный доступ", titleSize, if (isTv) null else rule)
    if (isTv) Text(rule, color = Muted, fontSize = textSize, modifier = Modifier.fillMaxWidth().widthIn(max = 620.dp))
    f.members.forEach { m ->
        val who = m.email ?: (m.tgId?.let { "telegram id $it" } ?: "?")
        // Copying email into a local val lets the null check smart-cast it inside the onRemove
        // lambda.
        val email = m.email
        // Исключить можно только участника с email.
        FamRow(who, isTv, action = if (email != null) "Исключить" else null,
            onAction = if (email != null) { { onRemove(email) } } else null)
    }
    // Any status other than "cancelled" counts as a live slot and offers cancellation by slot.id.
    f.paidSlots.forEach { slot ->
        if (slot.status == "cancelled") {
            // Автопродление уже отключено — отменять нечего, только напоминаем срок.
            FamRow(
                "Доплатное место — автопродление отключено, доступно до ${slot.paidUntil}",
                isTv, action = null, onAction = null,
            )
        } else {
            // The "+" applies to the whole if-expression, so an empty paidUntil yields just the
            // price text.
            val slotRow = "Доплатное место — ${f.slotPrice} ₽/мес" +
                if (slot.paidUntil.isNotEmpty()) " (до ${slot.paidUntil})" else ""
            FamRow(slotRow, isTv, action = "Отменить", onAction = { onCancelSlot(slot.id) })
        }
    }
    val clipboard = LocalClipboardManager.current
    // A pending invite link takes priority over offering a new invite, and the copy and revoke
    // buttons exist only in this case.
    if (f.inviteUrl != null) {
        Text("Ссылка-приглашение (одноразовая):", color = Muted, fontSize = textSize)
        FamRow(f.inviteUrl, isTv, action = null, onAction = null)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CabButton("Скопировать", primary = true, isTv = isTv) { clipboard.setText(AnnotatedString(f.inviteUrl)) }
            CabButton(if (busy) "Отзываю…" else "Отозвать", isTv = isTv,
                onClick = onRevoke)
        }
    } else if (f.canInvite) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.height(IntrinsicSize.Max)) {
            // Две кнопки поровну делят ширину и тянутся на одну высоту.
            CabButton(if (busy) "Приглашаю…" else "Пригласить одного члена семьи бесплатно",
                primary = true, isTv = isTv,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                fontSize = if (isTv) null else 12.sp, onClick = onInvite)
            // Without a subscription, only the free-invite button appears and it fills the whole
            // row.
            if (f.hasSub) {
                CabButton(if (busy) "Открываю…" else "Ещё место — ${f.slotPrice} ₽/мес",
                    isTv = isTv,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    fontSize = if (isTv) null else 12.sp, onClick = onBuySlot)
            }
        }
    } else {
        // Пригласить сейчас нельзя — объясняем почему.
        Text(when {
            // A freeLeft of zero or less means the free seat is taken. Any other cause, such as a
            // missing subscription, gets the subscription message.
            f.freeLeft <= 0 -> "Место занято — чтобы позвать другого, сначала исключите нынешнего участника."
            else -> "Пригласить можно при активной подписке."
        }, color = Muted, fontSize = textSize)
    }
    // Бесплатно пригласить нельзя, но при подписке можно докупить место.
    if (f.hasSub && !f.canInvite) {
        // This depends only on hasSub and canInvite, not on which branch above ran. So it can also
        // appear under a pending invite link when canInvite is false.
        CabButton(if (busy) "Открываю…" else "Ещё место — ${f.slotPrice} ₽/мес",
            isTv = isTv,
            onClick = onBuySlot)
    }
}
