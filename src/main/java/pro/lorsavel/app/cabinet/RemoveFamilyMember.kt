/*
 * Asks the server to drop the member with this email, and on success reloads the family and device
 * states through refreshFamily. A failure leaves both states as they were and puts a readable
 * message in famStatus.
 */
package pro.lorsavel.app.cabinet

import pro.lorsavel.app.data.Api

// Исключение участника семьи + обновление состава.
internal suspend fun removeFamilyMember(
    memberEmail: String,
    family: androidx.compose.runtime.MutableState<pro.lorsavel.app.data.FamilyState?>,
    devices: androidx.compose.runtime.MutableState<pro.lorsavel.app.data.DevicesResponse?>,
    famStatus: androidx.compose.runtime.MutableState<String?>,
    famBusy: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching { Api.service.familyRemove(pro.lorsavel.app.data.FamilyRemoveBody(memberEmail)) }
        .onSuccess { refreshFamily(family, devices) }
        .onFailure { famStatus.value = "Не получилось исключить: " + Api.errorText(it) }
    // Cleared after either success or failure, so the busy flag that the caller set does not stay
    // on.
    famBusy.value = false
}
