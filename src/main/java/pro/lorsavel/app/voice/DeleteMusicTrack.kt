/*
 * Deletes a track through the API, clears the selection and stops playback if either points at
 * key, then refetches the mine list and hands it to onMineChanged.
 */
package pro.lorsavel.app.voice

import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.MusicMineList
import pro.lorsavel.app.data.MusicMine

internal suspend fun deleteMusicTrack(
    key: Int,
    track: MusicMine,
    selected: MutableState<Int?>,
    playingId: MutableState<Int?>,
    player: MediaPlayer,
    posMs: MutableIntState,
    onMineChanged: (MusicMineList?) -> Unit,
) {
    // A failed delete is swallowed, and local state is cleared regardless.
    runCatching { Api.service.musicMineDelete(track.id) }
    if (selected.value == key) selected.value = null
    if (playingId.value == key) stopMusicPreview(player, playingId, posMs)
    // A failed reload passes null.
    val mine = runCatching { Api.service.musicMine() }.getOrNull()
    onMineChanged(mine)
}
