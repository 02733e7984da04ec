/*
 * Starts a purchase of this film's set and shows the outcome through shared Compose state. A
 * non-ok reply either sets a payment link or shows a toast. Success shows a toast and reloads the
 * detail. The busy flag is cleared after every outcome.
 */
package pro.lorsavel.app.filmcard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.FilmDetail

class PurchaseFilmAction(
    private val film: Film,
    private val context: Context,
    private val detailState: MutableState<FilmDetail?>,
    private val payUrlState: MutableState<String?>,
    private val buyBusyState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching { Api.service.purchase(film.id) }
            .onSuccess { purchaseResponse ->
                if (!purchaseResponse.ok) {
                    // A non-ok reply that still carries a QR URL means payment continues through
                    // that link. Only a blank URL counts as a failed start.
                    if (purchaseResponse.qrUrl.isNotBlank()) {
                        payUrlState.value = purchaseResponse.qrUrl
                    } else {
                        Toast.makeText(context, "Не получилось начать покупку", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(context, "Набор куплен! Все плёнки открыты", Toast.LENGTH_LONG).show()
                    // Keep the current detail if reloading it fails.
                    detailState.value = runCatching { Api.service.filmDetail(film.id) }.getOrNull() ?: detailState.value
                }
            }
            .onFailure { thrown ->
                Toast.makeText(context, Api.errorText(thrown), Toast.LENGTH_LONG).show()
            }
        // This runs after success, refusal and a thrown call alike, because runCatching absorbs
        // the call's exception. So the buy control is always released.
        buyBusyState.value = false
    }
}
