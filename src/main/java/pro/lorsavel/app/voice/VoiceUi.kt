/*
 * What the voice screens share: the dim dialog and its buttons, their colours, the error reading
 * (parseFail) and stopping the clip and music players.
 */
package pro.lorsavel.app.voice

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.VoiceQuota
import pro.lorsavel.app.ui.readerDarkBg
import pro.lorsavel.app.ui.readerDarkInk
import pro.lorsavel.app.ui.remoteClick
import retrofit2.HttpException

/** Text on the voice screens' dark dialogs. */
val readerInk: Color = readerDarkInk
val RecRed = Color(0xFFE5484D)
val Amber = Color(0xFFE8B84B)

private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

/**
 * A server error as the voice screens show it: {"detail": "…"} or
 * {"detail": {message, code, plus_url, quota}} (a used-up quota); other errors by Api.errorText.
 */
fun parseFail(e: Throwable): VoiceFail {
    val body = (e as? HttpException)?.let { runCatching { it.response()?.errorBody()?.string() }.getOrNull() }
    val detail = body?.let { runCatching { (Json.parseToJsonElement(it) as? JsonObject)?.get("detail") }.getOrNull() }
    return when (detail) {
        is JsonPrimitive -> VoiceFail(detail.content, "", "")
        is JsonObject -> VoiceFail(
            (detail["message"] as? JsonPrimitive)?.contentOrNull ?: "ошибка сервера (${(e as HttpException).code()})",
            (detail["code"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            (detail["plus_url"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            detail["quota"]?.let { q -> runCatching { json.decodeFromJsonElement(VoiceQuota.serializer(), q) }.getOrNull() },
        )
        else -> VoiceFail(if (e is HttpException) "ошибка сервера (${e.code()})" else Api.errorText(e), "", "")
    }
}

/** Stops the music preview and forgets which track played and where. */
fun stopMusicPreview(player: MediaPlayer, playingId: MutableState<Int?>, posMs: MutableIntState) {
    runCatching { player.stop() }
    runCatching { player.reset() }
    playingId.value = null
    posMs.intValue = 0
}

/** Stops and releases the clip player. */
fun stopPlayback(player: MutableState<MediaPlayer?>, playing: MutableState<Boolean>) {
    player.value?.let { runCatching { it.stop() }; runCatching { it.release() } }
    player.value = null
    playing.value = false
}

/** A dimmed full-screen layer with a dark card in the middle; a tap beside the card dismisses. */
@Composable
fun DimDialog(onDismiss: () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(20.dp).widthIn(max = 440.dp)
                .background(readerDarkBg, RoundedCornerShape(18.dp))
                .clickable(remember { MutableInteractionSource() }, null) {}
                .verticalScroll(rememberScrollState()).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

/** A dialog's full-width button; the primary one is filled with Amber. */
@Composable
fun DialogButton(label: String, primary: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Text(
        label,
        Modifier.fillMaxWidth()
            .then(if (primary) Modifier.background(Amber, shape) else Modifier.border(1.dp, readerInk.copy(alpha = 0.4f), shape))
            .remoteClick(onClick).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        color = if (primary) Color.Black else readerInk,
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
    )
}
