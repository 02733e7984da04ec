/*
 * Renders the TV sign-in panel: one composable asks the server for a login code tied to the device
 * id, draws the returned URL as a QR bitmap, and polls until the code is confirmed or expires. All
 * state lives in remembered values. A tick counter keys the LaunchedEffect, so the refresh button
 * cancels the running poll loop and starts a fresh request. On success, the token and user reach
 * the caller through onLoggedIn.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.MeResponse
import pro.lorsavel.app.data.TvStartResponse
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted
import pro.lorsavel.app.ui.qrImage
import pro.lorsavel.app.ui.surface

// ───────────────────────── Авторизация ─────────────────────────

// TV QR login: starts a session, shows its code and QR image, and polls
// until the login is confirmed or the code expires.
@Composable
private fun TvQrLogin(onLoggedIn: (String, MeResponse) -> Unit, firstFocus: FocusRequester) {
    // Both the QR bitmap and the code text depend on tv, so while it is null the spinner shows and
    // no code text appears.
    var tv by remember { mutableStateOf<TvStartResponse?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    // Used only as the effect key: each increment cancels the running effect at its current delay
    // or call and starts it over.
    var tick by remember { mutableStateOf(0) }
    val context = LocalContext.current
    LaunchedEffect(tick) {
        // Clearing first makes a refresh drop the old message and show the spinner until the new
        // request finishes.
        note = null; tv = null
        // Single call, no retry.
        val r = runCatching { Api.service.tvStart(deviceId(context)) }.getOrNull()
        // A blank code counts as a failed call, so polling never starts with an empty code.
        if (r == null || r.code.isBlank()) {
            note = "Не получилось получить код для входа — проверьте интернет."
            return@LaunchedEffect
        }
        tv = r
        // Poll the same code every 3s until it is confirmed or expires;
        // failed polls and any other status keep waiting.
        while (true) {
            delay(3000)
            val c = r.code
            val p = runCatching { Api.service.tvPoll(c) }.getOrNull() ?: continue
            when (p.status) {
                "ok" -> {
                    // A missing user falls back to an empty MeResponse. An "ok" with a blank token
                    // still ends polling without calling onLoggedIn.
                    if (p.token.isNotBlank()) onLoggedIn(p.token, p.user ?: MeResponse())
                    break
                }
                "expired" -> {
                    // Polling stops here but tv stays set, so the old code remains visible beside
                    // this note until refresh.
                    note = "Код устарел — обновите его."
                    break
                }
            }
        }
    }
    // Keyed on the URL, so the 512-pixel QR is rebuilt only when a new code arrives. A null or
    // blank URL gives null and keeps the spinner.
    val bmp = remember(tv?.url) { tv?.url?.takeIf { it.isNotBlank() }?.let { qrImage(it, 512) } }
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 240 dp frame keeps the layout steady when the 224 dp QR replaces the spinner.
        Box(Modifier.size(240.dp).clip(RoundedCornerShape(12.dp)).background(surface),
            contentAlignment = Alignment.Center) {
            if (bmp != null) Image(bmp, null, Modifier.size(224.dp))
            else CircularProgressIndicator(color = beam)
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            tv?.let {
                Text("Код: ${it.code}", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("Если камера не читает код — откройте на телефоне\nkino.example/tv и введите этот код вручную.",
                    color = muted, fontSize = 17.sp)
            }
            note?.let { Text(it, color = beam, fontSize = 17.sp) }
            // Holds the screen's first focus, so a remote starts on refresh. Pressing it bumps
            // tick.
            CabButton("Обновить код", modifier = Modifier.focusRequester(firstFocus)) { tick++ }
        }
    }
}
