/*
 * Uses the family-specific status and busy flags, kept separate from the cabinet's general ones.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.FamilyState

// Запрашивает новое приглашение и подставляет его ссылку в текущее состояние семьи.
suspend fun familyInvite(
    family: MutableState<FamilyState?>,
    famStatus: MutableState<String?>,
    famBusy: MutableState<Boolean>
) {
    runCatching { Api.service.familyInvite() }
        .onSuccess { resp ->
            family.value = family.value?.copy(inviteUrl = resp.inviteUrl)
        }
        .onFailure { e -> famStatus.value = "Не получилось создать приглашение: ${Api.errorText(e)}" }
    // The family busy flag is cleared after either outcome.
    famBusy.value = false
}
