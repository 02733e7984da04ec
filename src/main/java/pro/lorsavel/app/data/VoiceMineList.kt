package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

// ── Voice Mine models ─────────────────────────────────────────

@Serializable
data class VoiceMineList(val items: List<VoiceMineItem> = emptyList(), val quota: VoiceQuota = VoiceQuota())
