/*
 * Cancels the paid family place by its subscription id, then reloads the family and device states
 * through refreshFamily. If the cancel fails, both states stay as they were and famStatus gets a
 * message.
 */
package pro.lorsavel.app.cabinet

import pro.lorsavel.app.data.Api

// Отменить платное место семьи, затем обновить состав.
internal suspend fun cancelFamilySlot(
    subId: String,
    family: androidx.compose.runtime.MutableState<pro.lorsavel.app.data.FamilyState?>,
    devices: androidx.compose.runtime.MutableState<pro.lorsavel.app.data.DevicesResponse?>,
    famStatus: androidx.compose.runtime.MutableState<String?>,
    famBusy: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching { Api.service.familySlotCancel(pro.lorsavel.app.data.FamilySlotCancelBody(subId)) }
        .onSuccess { refreshFamily(family, devices) }
        .onFailure { famStatus.value = "Не получилось отменить: " + Api.errorText(it) }
    // Reset on both paths; forgetDeviceAndReload, by contrast, takes no busy flag.
    famBusy.value = false
}
