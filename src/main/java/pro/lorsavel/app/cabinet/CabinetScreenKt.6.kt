/*
 * Thin helpers that read or replace the value in Compose State holders for the cabinet screen,
 * covering profile, payment, family, devices, films, TV pairing, voice lists and text fields. Each
 * setter overwrites the whole value in one assignment, so composables reading that state
 * recompose, and passing null clears it. The helpers keep no state of their own and need no call
 * order.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import pro.lorsavel.app.data.FamilyState
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.MeResponse
import pro.lorsavel.app.data.OfflineMeta
import pro.lorsavel.app.data.TvStartResponse
import pro.lorsavel.app.data.VoiceMineList
import pro.lorsavel.app.data.DevicesResponse

/**
 * Returns the map the holder currently points to, without copying it.
 */
private fun offlineMetaOf(state: State<Map<String, OfflineMeta>>) = state.value

internal fun setMeResponse(state: MutableState<MeResponse?>, response: MeResponse?) {
    state.value = response
}

internal fun setCabinetString(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setCabinetString2(state: MutableState<String?>, text: String?) {
    state.value = text
}

internal fun setCabinetString3(state: MutableState<String?>, text: String?) {
    state.value = text
}

internal fun setPaymentState(state: MutableState<Payment?>, payment: Payment?) {
    state.value = payment
}

internal fun setFamilyState(state: MutableState<FamilyState?>, familyState: FamilyState?) {
    state.value = familyState
}

internal fun setDevicesResponse(state: MutableState<DevicesResponse?>, response: DevicesResponse?) {
    state.value = response
}

internal fun setCabinetString4(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun MutableState<List<Film>>.setFilmList(value: List<Film>) {
    this.value = value
}

private fun MutableState<TvStartResponse?>.setTvStartResponse(value: TvStartResponse?) {
    this.value = value
}

private fun MutableState<String?>.setTvQrCode(value: String?) {
    this.value = value
}

/**
 * Reading value inside a composable makes that composable recompose whenever the flag changes
 * later.
 */
private fun State<Boolean>.isButtonEnabled(): Boolean = this.value

private fun MutableState<VoiceMineList?>.setVoiceMineList(value: VoiceMineList?) {
    this.value = value
}
