/*
 * Holds the state accessors, refresh routines and click handlers behind the account cabinet
 * screen. Small wrappers read or write MutableState values. Each request handler checks a busy
 * flag, raises it and calls cabinetScreenLambda11 with null for the error state. It then launches
 * a suspend request in the given CoroutineScope, passing busy and error along. refresh and
 * refreshFamily pull the profile, family and device data from Api.service into states, and the
 * email and code handlers gate sign-in input before any network call.
 */
package pro.lorsavel.app.cabinet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.DevicesResponse
import pro.lorsavel.app.data.FamilyState
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.MeResponse
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.data.OfflineMeta

/**
 * Each accessor below goes straight to state.value, so a read returns the latest write and a write
 * makes Compose recompose readers of that state.
 */
private fun cabinetScreenLambda4(state: MutableState<MeResponse>): MeResponse = state.value

private fun cabinetScreenLambda7(state: MutableState<Boolean>): Boolean = state.value
private fun cabinetScreenLambda8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun cabinetScreenLambda10(state: MutableState<String?>): String? = state.value

internal fun cabinetScreenLambda13(state: MutableState<String>): String = state.value
private fun cabinetScreenLambda16(state: MutableState<String>): String = state.value
private fun cabinetScreenLambda19(state: MutableState<Boolean>): Boolean = state.value
internal fun cabinetScreenLambda20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * This pair reads and raises the busy flag that every request handler below checks before doing
 * anything.
 */
private fun cabinetScreenLambda22(state: MutableState<Boolean>): Boolean = state.value
internal fun cabinetScreenLambda23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun cabinetScreenLambda25(state: MutableState<Payment>): Payment = state.value
internal fun cabinetScreenLambda28(state: MutableState<FamilyState?>): FamilyState? = state.value

private fun cabinetScreenLambda31(state: MutableState<DevicesResponse?>): DevicesResponse? = state.value

private fun cabinetScreenLambda34(state: MutableState<Boolean>): Boolean = state.value
internal fun cabinetScreenLambda35(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun cabinetScreenLambda37(state: MutableState<String>): String = state.value
/**
 * Family and devices are fetched one after another, each wrapped on its own. A failed family fetch
 * still lets devices load. Any failure hands null to cabinetScreenLambda29 or
 * cabinetScreenLambda32 rather than skipping the call.
 */
internal suspend fun refreshFamily(familyState: MutableState<FamilyState?>, devicesState: MutableState<DevicesResponse?>) {
    cabinetScreenLambda29(familyState, runCatching { Api.service.family() }.getOrNull())

    val devices = runCatching { Api.service.meDevices() }.getOrNull()

    cabinetScreenLambda32(devicesState, devices)
}

/**
 * Any exception from the me call yields null. Only a non-null user reaches the state and
 * Offline.hasSub, so a failed refresh leaves both untouched and the caller gets null.
 */
internal suspend fun refresh(state: MutableState<MeResponse>): MeResponse? {
    val response = runCatching { Api.service.me().user }.getOrNull()
    if (response != null) {
        cabinetScreenLambda5(state, response)
        Offline.hasSub = response.hasSub
    }
    return response
}


private fun cabinetScreenLambda47(state: MutableState<List<Film>>): List<Film> = state.value
private fun cabinetScreenLambda51(state: MutableState<Boolean>): Boolean = state.value
private fun cabinetScreenLambda52(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


@Composable
private fun cabinetScreenLambda56_0_3(
    compact: Boolean,
    offlineState: State<Map<String, OfflineMeta>>,
    downloadSettingsOpen: MutableState<Boolean>
) {
    // The entry count and the summed bytes feed the label; two entries of 1000 and 500 bytes give
    // size 2 and totalBytes 1500 before mb formats it.
    val size = cabinetScreenLambda56_0_1(offlineState).size
    var totalBytes: Long = 0
    for (meta in cabinetScreenLambda56_0_1(offlineState).values) {
        totalBytes = totalBytes + meta.bytes
    }
    // When compact, the button keeps its natural width; otherwise it fills the width. Tapping sets
    // the download settings flag to true.
    CabButton("Настройки скачивания · $size · ${mb(totalBytes)}", false, false, compact, !compact, modifier = if (compact) Modifier else Modifier.fillMaxWidth(), onClick = {
        cabinetScreenLambda52(downloadSettingsOpen, true)
    })
}

/**
 * Busy is raised before the launch, so a second tap arriving before the coroutine runs hits the
 * early return and only one plan request starts.
 */
private fun cabinetScreenLambda56_0_5_0(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, planResult: MutableState<String>, period: String, label: String) {
    if (cabinetScreenLambda22(busy)) return
    cabinetScreenLambda23(busy, true)
    cabinetScreenLambda11(error, null)
    scope.launch {
        pickPlanRequest(period, label, planResult, error, busy)
    }
}

private fun cabinetScreenLambda56_0_8_0(scope: CoroutineScope, busy: MutableState<Boolean>, emailInput: MutableState<String>, error: MutableState<String?>, loginStep: MutableState<String>) {
    if (cabinetScreenLambda22(busy)) return
    val email = cabinetScreenLambda13(emailInput).trim()
    if (!email.contains("@") || email.substringAfter("@").length < 3) {
        // A blank entry has no "@", so it lands here and gets the prompt to enter an address; any
        // other failure echoes the typed text in the hint. Busy is never raised on this path.
        val message: String = if (email.isBlank()) {
            "Введите почту — на неё придёт код для входа"
        } else {
            StringBuilder().append("Проверьте адрес: в поле «").append(email)
                .append("». Нужен полный адрес с «@», например name@mail.ru").toString()
        }
        cabinetScreenLambda11(error, message)
        return
    } else {
        cabinetScreenLambda23(busy, true)
        cabinetScreenLambda11(error, null)
        scope.launch {
            emailRequest(email, loginStep, emailInput, error, busy)
        }
    }
}

private fun cabinetScreenLambda56_0_9_0(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    context: Context, sessionState: MutableState<String>, stepState: MutableState<String>,
    codeState: MutableState<String>, inputState: MutableState<String>, typedCode: String
) {
    // Same busy guard as the others; typedCode goes to verifyRequest together with the session,
    // step, code and input states.
    if (!cabinetScreenLambda22(busy)) {
        cabinetScreenLambda23(busy, true)
        cabinetScreenLambda11(error, null)
        scope.launch {
            verifyRequest(typedCode, context, sessionState, stepState, error, codeState, inputState, busy)
        }
    }
}

private fun cabinetScreenLambda56_0_12_0(onCode: (String) -> Unit, codeInput: MutableState<String>) {
    // Fires onCode only at exactly four characters, so "123" or "12345" do nothing.
    if (cabinetScreenLambda16(codeInput).length == 4) {
        onCode.invoke(cabinetScreenLambda16(codeInput))
    }
}

/**
 * Same busy guard; id and targetState are passed to codeRequest.
 */
private fun cabinetScreenLambda56_0_13_0_0_0(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, id: Int, targetState: MutableState<String>) {
    if (cabinetScreenLambda22(busy)) return
    cabinetScreenLambda23(busy, true)
    cabinetScreenLambda11(error, null)
    scope.launch {
        codeRequest(id, targetState, error, busy)
    }
}

private fun cabinetScreenLambda56_0_15_1_0(response: MeResponse, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, targetState: MutableState<String>) {
    // A tap does anything only when siteSubActive is true; otherwise busy and error stay as they
    // are and no request starts.
    if (response.siteSubActive) {
        if (cabinetScreenLambda22(busy)) return
        cabinetScreenLambda23(busy, true)
        cabinetScreenLambda11(error, null)
        scope.launch {
            linkRequest(error, targetState, busy)
        }
    }
}

/**
 * runCatching swallows the failure when no app handles the view intent, so the tap does nothing.
 * NEW_TASK is needed when the context is not an Activity.
 */
private fun cabinetScreenLambda56_0_17_0_0(scope: ColumnScope, context: Context) {
    kotlin.runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleHelper?start=link_email"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * Mirrors the code handler above but launches linkCodeRequest with id and targetState.
 */
private fun cabinetScreenLambda56_0_18_0_0_0(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, id: Int, targetState: MutableState<String>) {
    if (cabinetScreenLambda22(busy)) return
    cabinetScreenLambda23(busy, true)
    cabinetScreenLambda11(error, null)
    scope.launch {
        linkCodeRequest(id, targetState, error, busy)
    }
}
