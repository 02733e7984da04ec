/*
 * Disables subscription auto-renewal and reports the result through shared Compose state; busy is
 * cleared at the end.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.MeResponse

// Отключает автопродление подписки и при успехе перечитывает профиль.
// Если сервер вернул paidUntil, в статусе показывается дата окончания доступа.
suspend fun cancelSubscription(
    status: MutableState<String>,
    me: MutableState<MeResponse?>,
    busy: MutableState<Boolean>
) {
    // runCatching turns any exception from the request into the failure branch, so errors become
    // status text.
    runCatching { Api.service.subscribeCancel() }
        .onSuccess { resp ->
            val until = resp.paidUntil
            // When paidUntil is null the tail is empty, so the status shows only the first
            // sentence.
            val tail = if (until == null) "" else " Доступ сохраняется до ${until}."
            setStatus(status, "Автопродление отключено." + tail)
            refresh(me)
        }
        .onFailure { e -> setStatus(status, "Не получилось отключить: ${Api.errorText(e)}") }
    // Runs after whichever branch ran, once the status text is set.
    setBusy(busy, false)
}
