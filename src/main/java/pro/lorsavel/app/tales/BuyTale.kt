/*
 * Asks the server to buy a tale. If the same tale is still selected, it either bumps a retry
 * counter or publishes the payment link, and it sets error on failure.
 */
package pro.lorsavel.app.tales

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

import pro.lorsavel.app.data.Api

internal suspend fun buyTale(
    m: TaleMeta,
    buying: MutableState<Boolean>,
    tid: MutableState<String?>,
    retry: MutableIntState,
    payUrl: MutableState<String?>,
    error: MutableState<String?>,
) {
    // buying stays true for the whole request, and finally clears it on success, failure or
    // cancellation.
    buying.value = true
    try {
        val r = Api.service.taleBuy(m.id)
        // The reply is ignored if tid has moved to another tale while the request was running.
        if (tid.value == m.id) {
            if (r.already) {
                // The tale is already bought, so only retry is incremented and no payment link is
                // set.
                retry.intValue = retry.intValue + 1
            } else {
                // A missing url throws here, and the generic catch below turns that into the error
                // message.
                payUrl.value = r.url ?: throw IllegalStateException("Нет ссылки оплаты")
            }
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported as a payment error.
        throw e
    } catch (e: Exception) {
        error.value = "Не удалось подготовить оплату. Попробуйте ещё раз."
    } finally {
        buying.value = false
    }
}
