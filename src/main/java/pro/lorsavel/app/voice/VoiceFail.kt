/*
 * Holds a failure message, code, plusUrl and optional VoiceQuota.
 */
package pro.lorsavel.app.voice

import pro.lorsavel.app.data.VoiceQuota

class VoiceFail(val message: String, val code: String, val plusUrl: String, val quota: VoiceQuota? = null)
