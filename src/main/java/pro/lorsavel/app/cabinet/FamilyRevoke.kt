/*
 * Revokes family access using the family-specific status and busy flags, separate from the
 * cabinet's general ones.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.DevicesResponse
import pro.lorsavel.app.data.FamilyState

// Отзывает семейный доступ и при успехе перечитывает состояние семьи и устройств.
suspend fun familyRevoke(
    family: MutableState<FamilyState?>,
    devices: MutableState<DevicesResponse?>,
    famStatus: MutableState<String?>,
    famBusy: MutableState<Boolean>
) {
    runCatching { Api.service.familyRevoke() }
        .onSuccess { refreshFamily(family, devices) }
        .onFailure { e -> famStatus.value = "Не получилось отозвать: ${Api.errorText(e)}" }
    // The family busy flag is cleared after either outcome.
    famBusy.value = false
}
