/*
 * Requests a payment link for an extra family place and puts it into the payment state to be
 * opened; an error goes to famStatus instead.
 */
package pro.lorsavel.app.cabinet

import pro.lorsavel.app.data.Api

// Платный слот — открыть экран оплаты.
internal suspend fun buyFamilySlot(
    payment: androidx.compose.runtime.MutableState<Payment?>,
    famStatus: androidx.compose.runtime.MutableState<String?>,
    famBusy: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching { Api.service.familySlotBuy() }
        .onSuccess { res -> payment.value = Payment(res.payUrl, "Доплатное место семьи", false) }
        .onFailure { famStatus.value = "Не получилось создать ссылку: " + Api.errorText(it) }
    // Cleared whichever way the request ended.
    famBusy.value = false
}
