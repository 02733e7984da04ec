/*
 * Subscribes to the chosen plan; success sets the payment title and QR link, and failure sets an
 * error status.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.SubscribeBody

internal suspend fun pickPlan(
    v: Plan,
    payTitle: MutableState<String>,
    payUrl: MutableState<String?>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val r = runCatching {
        // Only 3year calls subscribe; every other period calls subscribeRecurring.
        if (v.period != "3year") {
            Api.service.subscribeRecurring(SubscribeBody(v.period))
        } else {
            Api.service.subscribe(SubscribeBody(v.period))
        }
    }
    r.onSuccess { res ->
        payTitle.value = "Диафильм+ · ${v.label}, ${v.price} ₽"; payUrl.value = res.qrUrl
    }
    r.onFailure { e -> status.value = "Не получилось оформить: ${Api.errorText(e)}" }
    // Cleared after both outcomes.
    busy.value = false
}
