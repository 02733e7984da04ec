/*
 * Builds the one-line summary of a voice recording quota and the dialog for buying more
 * recordings. VoiceBuyDialog chooses its title and text from limitReached and quota.plus, and
 * shows one button per product. Tapping a product calls buy, which posts a purchase with a random
 * request id. The result is one of three outcomes: the fresh quota goes to onBought, a payment
 * page URL is stored in payUrl, or an error is shown. While payUrl is set, PayQrOverlay replaces
 * the whole dialog until the payment is confirmed or the overlay is closed.
 */
package pro.lorsavel.app.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.VoiceBuyBody
import pro.lorsavel.app.data.VoiceQuota
import pro.lorsavel.app.ui.PayQrOverlay
import java.util.UUID

/** A short summary line of the voice recording allowance. */
fun voiceQuotaLine(q: VoiceQuota): String {
    if (q.unlimited) return "Озвучки без ограничений"
    val parts = mutableListOf<String>()
    // Non-subscribers see the free count only if some free recordings remain or no bought ones are
    // left; e.g. freeLeft 0 with slotsLeft 3 hides it, while freeLeft 0 with slotsLeft 0 shows
    // "Бесплатных: 0".
    if (!q.plus && (q.freeLeft > 0 || q.slotsLeft <= 0)) {
        parts += "Бесплатных: ${q.freeLeft}"
    }
    if (q.plus) {
        parts += "В этом месяце доступно: ${q.subLeft} из ${q.subLimit} " +
            "(обновится ${q.resetText})"
    }
    // Anyone who has ever bought slots keeps seeing this part, even at "Купленных: 0".
    if (q.slotsLeft > 0 || q.slotsBought > 0) parts += "Купленных: ${q.slotsLeft}"
    // A non-subscriber with freeLeft 2 and slotsLeft 5 gets "Бесплатных: 2 · Купленных: 5".
    return parts.joinToString(" · ")
}

/**
 * Offers voice recording packs for purchase, and for non-subscribers whose
 * allowance ran out, the Диафильм+ subscription.
 *
 * [onBought] hands the refreshed quota back to the caller; [onOpenPlus] opens
 * the Диафильм+ subscription.
 */
@Composable
fun VoiceBuyDialog(
    quota: VoiceQuota,
    onBought: (VoiceQuota) -> Unit,
    onDismiss: () -> Unit,
    onOpenPlus: () -> Unit,
    /**
     * Whether the dialog is open because the allowance is used up; otherwise
     * it is framed as an optional top-up.
     */
    limitReached: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    // Set while a purchase request is in flight; it blocks repeat purchases and switches every
    // product label to the waiting text.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Payment page of a pack purchase that still has to be paid.
    var payUrl by remember { mutableStateOf<String?>(null) }
    // Purchased slots before buying, used to detect that the payment was credited.
    var slotsBefore by remember { mutableStateOf(quota.slotsLeft) }

    // Copied into a local val so the null check can smart-cast the delegated state.
    val url = payUrl
    if (url != null) {
        // Reports whether the purchased slots have been credited.
        val checkPaid = remember {
            suspend {
                // A failed fetch counts as not yet paid instead of throwing into the overlay.
                val fresh = runCatching { Api.service.voiceSlots() }.getOrNull()
                fresh != null && fresh.slotsLeft > slotsBefore
            }
        }
        // Closes the overlay and passes on the quota as soon as any fetch succeeds, without
        // comparing it to slotsBefore. If the fetch fails, the overlay stays open.
        val onCheck: () -> Unit = remember(scope, onBought) {
            {
                scope.launch {
                    val fresh = runCatching { Api.service.voiceSlots() }.getOrNull()
                    if (fresh != null) {
                        payUrl = null
                        onBought(fresh)
                    }
                }
            }
        }
        PayQrOverlay(
            title = "Оплата озвучки",
            url = url,
            isPaid = checkPaid,
            onPaid = onCheck,
            onClose = { payUrl = null },
        )
        // The dialog body is skipped while payment is pending. Clearing payUrl recomposes straight
        // back to the dialog.
        return
    }

    fun buy(pack: String) {
        // Taps during a running request are ignored.
        if (busy) return
        busy = true
        error = null
        // Captured before the request so checkPaid measures growth from the count at purchase
        // time.
        slotsBefore = quota.slotsLeft
        // Request id of this purchase attempt.
        val reqId = UUID.randomUUID().toString().replace("-", "").take(16)
        scope.launch {
            runCatching { Api.service.voiceBuy(VoiceBuyBody(pack, reqId)) }
                .onSuccess { r ->
                    val fresh = r.quota
                    // A completed purchase needs both ok and a quota. Otherwise a non-blank
                    // payment URL opens the overlay, and anything else gives the generic error.
                    if (r.ok && fresh != null) {
                        onBought(fresh)
                    } else if (r.prodamusUrl.isNotBlank()) {
                        payUrl = r.prodamusUrl
                    } else {
                        error = "Не получилось оформить покупку."
                    }
                }.onFailure { error = Api.errorText(it) }
            // Runs after success and failure alike, so the buttons are re-enabled either way.
            busy = false
        }
    }

    DimDialog {
        // The top-up framing takes priority over the subscriber and non-subscriber texts.
        val title = when {
            // An optional top-up, the allowance is not used up.
            !limitReached -> "Докупить озвучки"
            quota.plus -> "Лимит озвучек на месяц"
            else -> "Озвучки закончились"
        }
        val messageText = when {
            !limitReached -> "Купленные озвучки не сгорают и доступны всегда."
            quota.plus ->
                "Все ${quota.subLimit} озвучек этого месяца использованы. " +
                    "Лимит обновится ${quota.resetText}." +
                    " Чтобы записать сейчас, купите дополнительные озвучки — они не сгорают."
            else ->
                "Бесплатные озвучки использованы. Купите дополнительные озвучки — " +
                    "они не сгорают и остаются с вами. " +
                    "Или оформите «Диафильм+»: ${quota.subLimit} озвучек каждый " +
                    "месяц и все отреставрированные диафильмы за ${quota.plusPrice.toInt()} ₽/мес."
        }
        Text(
            title,
            color = readerInk, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            messageText,
            color = readerInk.copy(alpha = 0.85f), fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )

        error?.let {
            Text(
                it, color = Color(0xFFFF8A80), fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only the first product gets the primary style.
            quota.products.forEachIndexed { index, product ->
                val slotsWord = if (product.slots == 1) "1 озвучка"
                else "${product.slots} озвучек"
                DialogButton(
                    label = if (busy) "Подождите…"
                    else "$slotsWord — ${product.price.toInt()} ₽",
                    primary = index == 0,
                    onClick = { buy(if (product.slots == 1) "one" else "five") },
                )
            }

            // Upsell to the Диафильм+ subscription for non-subscribers who ran out.
            if (limitReached && !quota.plus) {
                DialogButton(
                    "Диафильм+ — ${quota.plusPrice.toInt()} ₽/мес",
                    onClick = onOpenPlus,
                )
            }

            // The dismiss label follows the same limitReached framing as the title.
            DialogButton(
                if (limitReached) "Не сейчас" else "Закрыть",
                onClick = onDismiss,
            )
        }
    }
}
