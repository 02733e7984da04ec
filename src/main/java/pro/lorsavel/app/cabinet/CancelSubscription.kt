/*
 * Disables subscription auto-renewal and reports the result through shared Compose state; busy is
 * cleared at the end.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.MeResponse

/** Выключить автопродление. Доступ сохранится до paid_until (вернёт paidUntil). */
suspend fun cancelSubscription(
    status: MutableState<String?>,
    me: MutableState<MeResponse?>,
    busy: MutableState<Boolean>,
) {
    val result = runCatching { Api.service.subscribeCancel() }
    val ok = result.getOrNull()
    if (ok != null) {
        // If paidUntil is null, the suffix is empty and the message ends after its first sentence.
        val until = ok.paidUntil?.let { " Доступ сохраняется до $it." } ?: ""
        status.value = "Автопродление отключено.$until"
        refresh(me)
    }
    result.exceptionOrNull()?.let { status.value = "Не получилось отключить: ${Api.errorText(it)}" }
    // Reset after either outcome, once the status is set.
    busy.value = false
}
