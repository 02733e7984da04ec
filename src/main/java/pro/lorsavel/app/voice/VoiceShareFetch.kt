/*
 * Suspends while the API service loads voice share data for a share token.
 */
package pro.lorsavel.app.voice

import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.VoiceShareData

internal suspend fun fetchVoiceShare(shareToken: String): VoiceShareData =
    Api.service.voiceShareGet(shareToken)
