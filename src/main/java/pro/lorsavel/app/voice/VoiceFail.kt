/*
 * Holds a failure message, code, plusUrl and optional VoiceQuota; parseFail makes one from an error.
 */
package pro.lorsavel.app.voice

import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.VoiceQuota
import retrofit2.HttpException

class VoiceFail(val message: String, val code: String, val plusUrl: String, val quota: VoiceQuota? = null)

/** A failed voice request as the screens show it: the server's text and the HTTP code. */
internal fun parseFail(e: Throwable): VoiceFail =
    VoiceFail(Api.errorText(e), (e as? HttpException)?.code()?.toString().orEmpty(), "")
