/*
 * Suspending voice-status lookup for a hash, delegated to Api.service.
 */
package pro.lorsavel.app.data

/**
 * No error handling here, so service failures reach the caller.
 */
suspend fun fetchVoiceStatus(hash: String): VoiceStatus = Api.service.voiceStatus(hash)
