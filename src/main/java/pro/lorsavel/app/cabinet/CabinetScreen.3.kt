/*
 * Builds the account-cabinet display pieces: a Russian subscription status line from a MeResponse,
 * a device identifier, and a label/value row for TV or smaller screens.
 */
package pro.lorsavel.app.cabinet

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pro.lorsavel.app.data.MeResponse
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.muted

private fun subText(u: MeResponse): String {
    // Checks run in order: no subscription wins over any subUntil value, and a zero or negative
    // subUntil on an active subscription means no end date.
    if (!u.hasSub) return "не активна"
    if (u.subUntil <= 0) return "активна, бессрочно"
    // subUntil is a Unix timestamp in seconds
    val date = SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(u.subUntil * 1000L))
    // The renewal note is appended only when an end date exists.
    val auto = if (u.siteSubActive) "автопродление включено" else "без автопродления"
    return "активна до $date · $auto"
}

internal fun deviceId(context: Context): String {
    // A thrown exception or a null result both become an empty string.
    val android = runCatching {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull().orEmpty()
    // Blank IDs fall back to the device model, so different units of one model share an ID.
    return android.ifBlank { "tv-${Build.MODEL}" }
}

/**
 * Puts the muted label at the left and the bold value at the right, capped at 620dp wide; isTv
 * selects 19sp over 14sp for both texts.
 */
@Composable
private fun CabRow(label: String, value: String, isTv: Boolean = true) {
    Row(
        Modifier.fillMaxWidth().widthIn(max = 620.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = muted, fontSize = if (isTv) 19.sp else 14.sp)
        Text(value, color = ink, fontWeight = FontWeight.Bold, fontSize = if (isTv) 19.sp else 14.sp)
    }
}
