/*
 * Creates a top-up payment for the given amount and puts the server's QR link into the payment
 * state. A failure sets the status text instead.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.TopupBody

/**
 * Пополнение на [amount] ₽. Сервер вернёт QR для оплаты.
 */
internal suspend fun topUp(
    amount: Int,
    payment: MutableState<Payment?>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = runCatching { Api.service.topup(TopupBody(amount)) }
    if (result.isSuccess) {
        // getOrThrow cannot throw here because isSuccess was checked first.
        payment.value = Payment(result.getOrThrow().qrUrl, "Пополнение на $amount ₽", true)
    }
    result.exceptionOrNull()?.let { status.value = "Не получилось создать платёж: ${Api.errorText(it)}" }
    busy.value = false
}
