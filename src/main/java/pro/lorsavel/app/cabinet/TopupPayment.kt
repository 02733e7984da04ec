/*
 * Creates a top-up payment for the given amount and hands the resulting QR link to the caller as a
 * Payment.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.TopupBody

suspend fun topupPayment(
    amount: Int,
    payment: MutableState<Payment?>,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Success sets no status; for example, amount 500 yields the label "Пополнение на 500 ₽".
    runCatching { Api.service.topup(TopupBody(amount)) }
        .onSuccess { resp ->
            setPayment(payment, Payment(resp.qrUrl, "Пополнение на $amount ₽", true))
        }
        .onFailure { e -> setStatus(status, "Не получилось создать платёж: ${Api.errorText(e)}") }
    setBusy(busy, false)
}
