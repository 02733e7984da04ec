/*
 * Starts a plan subscription through the API and publishes the result as Compose state. Success
 * puts the returned QR link into payment, failure sets status, and busy is cleared afterwards.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.SubscribeBody

/** Subscribe for plan period and show its payment link. */
internal suspend fun subscribePlan(
    period: String,
    label: String,
    payment: MutableState<Payment?>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Every period except "3year" uses the recurring subscription, "3year" a one-time one.
        if (period != "3year") Api.service.subscribeRecurring(SubscribeBody(period))
        else Api.service.subscribe(SubscribeBody(period))
    }.onSuccess { r ->
        payment.value = Payment(r.qrUrl, "Подписка: $label", waitBalance = false)
    }.onFailure { e ->
        status.value = "Не получилось оформить: ${Api.errorText(e)}"
    }
    // This runs after either outcome, so busy never stays true once the request ends.
    busy.value = false
}
