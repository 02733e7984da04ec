/*
 * The studio's dialogs: finishing with a background tune (the library's or an own upload, picked
 * with the system file picker) or without, and the share link (create, revoke).
 */
package pro.lorsavel.app.voice

import android.content.Context
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.FinishBody
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.MusicCategory
import pro.lorsavel.app.data.MusicMineList
import pro.lorsavel.app.data.VoiceShareInfo
import pro.lorsavel.app.data.VoiceStatus

/**
 * The tune to finish with: a library track is selected by its id, an own upload by minus its id
 * (FinishBody's music_id or my_music_id).
 */
@Composable
internal fun MusicDialog(film: Film, onDismiss: () -> Unit, onResult: (Result<VoiceStatus>) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val mineList = remember { mutableStateOf<MusicMineList?>(null) }
    val musicCats = remember { mutableStateOf<List<MusicCategory>?>(null) }
    // Key of the one expanded category: the empty string means all are collapsed and "mine" stands
    // for the own uploads. The toggles below keep at most one open.
    val expanded = remember { mutableStateOf("") }
    // Null when nothing is picked. A positive value is a library track id and a negative value is
    // minus an own upload's id, so ids from the two lists never clash in one state.
    val selected = remember { mutableStateOf<Int?>(null) }
    // Uses the same signed keys as selected. Only own uploads get a preview button, so in this
    // dialog it is negative or null.
    val playingId = remember { mutableStateOf<Int?>(null) }
    // Only written here, by stopMusicPreview, which zeroes it each time a preview stops.
    val posMs = remember { mutableIntStateOf(0) }
    val upNote = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // One player is remembered for the dialog's life and reused for every preview. playMusic
    // resets it before each new source.
    val musicPlayer = remember { MediaPlayer() }
    DisposableEffect(Unit) { PlayerDisposable(this, musicPlayer) }
    LaunchedEffect(Unit) { loadMusicLists(context, mineList, musicCats) }
    // GetContent hands back null when the picker is cancelled, so nothing is launched then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickMusicFile(context, uri, upNote, { mineList.value = it }, expanded) }
    }
    // Stops any preview first, then posts on the main-scope coroutine. runCatching turns a failed
    // call into a failed Result for onResult instead of throwing, and busy is cleared before
    // onResult runs.
    fun finish(key: Int?) {
        busy.value = true
        stopMusicPreview(musicPlayer, playingId, posMs)
        scope.launch {
            val r = runCatching {
                // The sign of the key picks the field. For example, 7 gives musicId 7 and
                // myMusicId null, because -7 is not positive. A key of -3 gives musicId null and
                // myMusicId 3.
                if (key == null) Api.service.voiceFinish(film.id)
                else Api.service.voiceFinishMusic(film.id, FinishBody(musicId = key.takeIf { it > 0 }, myMusicId = (-key).takeIf { it > 0 }))
            }
            busy.value = false
            onResult(r)
        }
    }
    DimDialog(onDismiss = onDismiss) {
        Text("Фоновая мелодия", color = readerInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Null until loadMusicLists fills it, so no categories show while loading.
        musicCats.value?.forEach { cat ->
            StudioChip((if (expanded.value == cat.key) "▾ " else "▸ ") + cat.title) {
                // Tapping the open category collapses it. Tapping another one replaces it.
                expanded.value = if (expanded.value == cat.key) "" else cat.key
            }
            if (expanded.value == cat.key) cat.tracks.forEach { t ->
                TrackRow(t.title, selected.value == t.id) { selected.value = t.id }
            }
        }
        mineList.value?.let { mine ->
            StudioChip((if (expanded.value == "mine") "▾ " else "▸ ") + "Мои мелодии (${mine.tracks.size} из ${mine.max})") {
                expanded.value = if (expanded.value == "mine") "" else "mine"
            }
            if (expanded.value == "mine") mine.tracks.forEach { m ->
                val key = -m.id
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only uploads in state "ready" can be selected. Others are listed but
                    // disabled.
                    TrackRow(m.title, selected.value == key, enabled = m.state == "ready") { selected.value = key }
                    // The chip toggles: a second tap stops the preview. The end callback runs on
                    // completion or when playMusic fails to start, and it clears playingId back to
                    // null.
                    if (m.url.isNotBlank()) StudioChip(if (playingId.value == key) "■" else "▶") {
                        if (playingId.value == key) stopMusicPreview(musicPlayer, playingId, posMs)
                        else playMusic(musicPlayer, apiUrl(m.url)) { stopMusicPreview(musicPlayer, playingId, posMs) }.also { playingId.value = key }
                    }
                    StudioChip("✕", color = RecRed) {
                        scope.launch { deleteMusicTrack(key, m, selected, playingId, musicPlayer, posMs) { mineList.value = it } }
                    }
                }
            }
            // The upload button is hidden once the count reaches the server's max. For example, 5
            // of 5 shows no button.
            if (mine.tracks.size < mine.max) StudioChip("Загрузить свою мелодию") { picker.launch("audio/*") }
        }
        if (upNote.value.isNotBlank()) Text(upNote.value, color = Amber, fontSize = 14.sp)
        // While finishing, all buttons are replaced by the note, so finish cannot be fired twice
        // or the dialog cancelled mid-request.
        if (busy.value) Text("Собираю озвучку…", color = Amber)
        else {
            selected.value?.let { key -> DialogButton("Завершить с мелодией", primary = true) { finish(key) } }
            // Finishing without music is the primary choice only while no track is selected.
            DialogButton("Завершить без музыки", primary = selected.value == null) { finish(null) }
            DialogButton("Отмена", onClick = onDismiss)
        }
    }
}

/**
 * A radio-style row: a filled dot and Amber colour mark the selected track.
 */
@Composable
private fun TrackRow(title: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) =
    StudioChip((if (selected) "● " else "○ ") + title, enabled = enabled, color = if (selected) Amber else readerInk, onClick = onClick)

/**
 * reset puts the shared player back to idle from whatever state the last preview left it in, which
 * setDataSource requires. Playback starts only once the asynchronous prepare completes. A throw
 * from any step calls onEnd, so the caller's state is reset.
 */
private fun playMusic(player: MediaPlayer, url: String, onEnd: () -> Unit) {
    runCatching {
        player.reset()
        player.setDataSource(url)
        player.setOnPreparedListener { it.start() }
        player.setOnCompletionListener { onEnd() }
        player.prepareAsync()
    }.onFailure { onEnd() }
}

/** Creates the share link (the author's name is remembered) or, when there is one, revokes it. */
@Composable
internal fun ShareDialog(film: Film, share: VoiceShareInfo?, onChanged: (VoiceShareInfo?) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // The same private preferences file that createVoiceShare is given, so the author name typed
    // once is prefilled next time.
    val prefs = remember { context.getSharedPreferences("lorsavel_voice", Context.MODE_PRIVATE) }
    val name = remember { mutableStateOf(prefs.getString("name", "").orEmpty()) }
    val err = remember { mutableStateOf<String?>(null) }
    // Empty means no error. A failed revoke puts its message where the link is shown, in RecRed.
    val revokeErr = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    DimDialog(onDismiss = onDismiss) {
        if (share != null) {
            Text("Ссылка на озвучку", color = readerInk, fontWeight = FontWeight.Bold)
            Text(revokeErr.value.ifEmpty { share.url }, color = if (revokeErr.value.isNotEmpty()) RecRed else readerInk)
            Row {
                // busy is set before the coroutine starts, so the button is disabled at once and a
                // double tap cannot send two revokes.
                TextButton(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { revokeVoiceShare(film, onChanged, context, onDismiss, revokeErr, busy) }
                }, content = ComposableSingletonsVoiceScreens.revokeLinkButtonText)
                TextButton(onClick = onDismiss, content = ComposableSingletonsVoiceScreens.cancelButtonText)
            }
        } else {
            ComposableSingletonsVoiceScreens.shareDialogTitle()
            // Input is cut to its first 40 characters on every change, so pasted longer text is
            // truncated rather than rejected.
            OutlinedTextField(name.value, { name.value = it.take(40) }, singleLine = true,
                label = ComposableSingletonsVoiceScreens.authorNameLabel, placeholder = ComposableSingletonsVoiceScreens.authorNamePlaceholder)
            err.value?.let { Text(it, color = RecRed) }
            Row {
                // Like revoke, busy disables the button before the request starts.
                // createVoiceShare gets the name, preferences and error state to report its
                // outcome.
                TextButton(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { createVoiceShare(film, name, prefs, onChanged, onDismiss, context, err, busy) }
                }) { Text("Поделиться", color = Amber, fontWeight = FontWeight.Bold) }
                TextButton(onClick = onDismiss, content = ComposableSingletonsVoiceScreens.cancelButtonText)
            }
        }
    }
}
