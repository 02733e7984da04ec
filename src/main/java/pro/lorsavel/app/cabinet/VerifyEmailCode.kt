/*
 * Finishes email login by sending the trimmed email, the trimmed code and the device id. On
 * success it stores the token in Api, puts the returned user into me, clears the form and
 * refreshes the account. On failure it shows the error.
 */
package pro.lorsavel.app.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.EmailVerifyBody
import pro.lorsavel.app.data.MeResponse

/**
 * Верифицировать введённый код: при успехе — забрать токен и данные аккаунта.
 * device_id берём из [deviceId].
 */
suspend fun verifyEmailCode(
    typedCode: String,
    context: Context,
    email: MutableState<String>,
    me: MutableState<MeResponse?>,
    status: MutableState<String?>,
    code: MutableState<String>,
    codeSent: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    val result = runCatching {
        Api.service.authEmailVerify(
            EmailVerifyBody(email.value.trim(), typedCode.trim(), deviceId(context))
        )
    }
    val auth = result.getOrNull()
    if (auth != null) {
        // This is set before refresh(me) runs, so the token is already stored when the refresh is
        // called.
        Api.setToken(auth.token)
        me.value = auth.user
        status.value = null
        // Clears both the code and codeSent, so the next login starts with no code pending.
        code.value = ""; codeSent.value = false
        refresh(me)
    }
    // On failure only the code is cleared, and codeSent keeps its value.
    result.exceptionOrNull()?.let { status.value = "Не удалось войти: ${Api.errorText(it)}"; code.value = "" }
    busy.value = false
}
