/*
 * Shows a film card's icon button that downloads the film for offline reading, shows download
 * progress, and deletes a saved copy. It reads the shared Offline items, progress and errors
 * flows, each looked up by film id, and draws either a progress ring or a stroked glyph. A
 * short-lived armed value makes two actions need a second tap: deleting a saved film, and
 * downloading over a metered network when Wi-Fi-only is on. Before a download starts, it refreshes
 * the user record so Offline.start knows the subscription and purchase status.
 */
package pro.lorsavel.app.ui

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.filmcard.CardIconButton

private enum class Glyph { Download, Done, Trash }

/**
 * Coordinates are fractions of the width, so the glyph scales with the canvas, which must be
 * square. The stroke is 10% of the width, so a 30dp canvas gives a 3dp line.
 */
private fun DrawScope.glyph(kind: Glyph, color: Color) {
    val s = size.width; val w = s * 0.10f
    fun o(x: Float, y: Float) = Offset(x * s, s * y)
    val p = Path()
    when (kind) {
        Glyph.Download -> {
            p.moveTo(s * .5f, s * .12f); p.lineTo(s * .5f, s * .64f)
            p.moveTo(s * .28f, s * .44f); p.lineTo(s * .5f, s * .66f); p.lineTo(s * .72f, s * .44f)
            p.moveTo(s * .2f, s * .86f); p.lineTo(s * .8f, s * .86f)
        }
        Glyph.Done -> { p.moveTo(s * .18f, s * .52f); p.lineTo(s * .42f, s * .76f); p.lineTo(s * .84f, s * .26f) }
        Glyph.Trash -> {
            p.moveTo(s * .16f, s * .26f); p.lineTo(s * .84f, s * .26f)
            p.moveTo(s * .38f, s * .26f); p.lineTo(s * .38f, s * .14f); p.lineTo(s * .62f, s * .14f); p.lineTo(s * .62f, s * .26f)
            p.moveTo(s * .26f, s * .26f); p.lineTo(s * .31f, s * .86f); p.lineTo(s * .69f, s * .86f); p.lineTo(s * .74f, s * .26f)
        }
    }
    drawPath(p, color, style = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

@Composable
fun OfflineIconButton(film: Film, videoOk: Boolean, isTv: Boolean) {
    val store by Offline.items.collectAsState()
    val progress by Offline.progress.collectAsState()
    val errors by Offline.errors.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by film.id, so the armed state resets when the card shows another film.
    val armed = remember(film.id) { mutableStateOf<String?>(null) } // "mobile" | "delete"

    val saved = store[film.id]
    val p = progress[film.id]
    val err = errors[film.id]
    // Re-runs whenever armed changes. A non-null value clears after 4000 ms, so the confirming tap
    // must come within four seconds.
    LaunchedEffect(armed.value) { if (armed.value != null) { delay(4000); armed.value = null } }
    LaunchedEffect(err) {
        // Toasts only when the error is new and no saved copy exists, so an error for a film that
        // is stored anyway stays silent.
        if (err != null && saved == null) {
            Toast.makeText(ctx, "Не скачалось: $err", Toast.LENGTH_LONG).show()
        }
    }

    CardIconButton(
        glyphContent = { color ->
            if (p != null) {
                Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                    Canvas(Modifier.size(32.dp)) {
                        val w = size.width * 0.10f
                        drawArc(color.copy(alpha = .25f), 0f, 360f, false, style = Stroke(width = w))
                        // The sweep starts at the top and covers the clamped progress. For
                        // example, p = 0.4 sweeps 144 degrees and the label reads 40.
                        drawArc(color, -90f, 360f * p.coerceIn(0f, 1f), false, style = Stroke(width = w, cap = StrokeCap.Round))
                    }
                    Text("${(p * 100).toInt()}", color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                Canvas(Modifier.size(30.dp)) {
                    // The trash glyph appears only while delete is armed. A "mobile" arm keeps the
                    // download glyph.
                    glyph(when {
                        armed.value == "delete" -> Glyph.Trash
                        saved != null -> Glyph.Done
                        else -> Glyph.Download
                    }, color)
                }
            }
        },
        enabled = p == null,
        isTv = isTv,
        onClick = {
            if (p != null) { /* busy */ }
            else if (saved != null) {
                if (armed.value == "delete") {
                    Offline.remove(film.id); armed.value = null
                    Toast.makeText(ctx, "Удалено с устройства", Toast.LENGTH_SHORT).show()
                } else {
                    armed.value = "delete"
                    Toast.makeText(ctx, "Скачано. Нажмите ещё раз, чтобы удалить с устройства", Toast.LENGTH_SHORT).show()
                }
            } else if (Offline.wifiOnly && Offline.metered() && armed.value != "mobile") {
                armed.value = "mobile"
                Toast.makeText(ctx, "Мобильная сеть. Нажмите ещё раз, чтобы скачать", Toast.LENGTH_SHORT).show()
            } else {
                armed.value = null
                Toast.makeText(ctx, "Скачиваю для чтения без интернета", Toast.LENGTH_SHORT).show()
                scope.launch {
                    // A failed request gives null, so hasSub keeps its old value and bought is
                    // false.
                    val me = runCatching { Api.service.me().user }.getOrNull()
                    if (me != null) Offline.hasSub = me.hasSub
                    // True when the film is among the user's own or family purchases.
                    val bought = me?.let { film.id in it.purchased || film.id in it.familyPurchased } == true
                    Offline.start(film, videoOk, bought)
                }
            }
        }
    )
}
