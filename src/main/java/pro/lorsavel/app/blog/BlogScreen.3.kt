/*
 * Shows a blog entry's date and view count in one row, and turns a timestamp in seconds into
 * dd.MM.yyyy text. The row takes the date already formatted.
 */
package pro.lorsavel.app.blog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.IconEye
import pro.lorsavel.app.ui.muted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The metadata row shown under a blog entry, which lays out the date text and the
// view count with its eye icon, and a helper that formats a timestamp as a Russian
// date string.
@Composable
private fun BlogMetadata(date: String, views: Long, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1f gives the date all leftover width, which pushes the icon and count to
        // the row's right end.
        Text(date, color = muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        IconEye(modifier = Modifier.size(16.dp), tint = muted)
        // The visible text comes from blogViewsText, while screen readers get the raw count
        // through the content description.
        Text(
            blogViewsText(views), color = muted, fontSize = 12.sp,
            modifier = Modifier.semantics { contentDescription = "Просмотров: $views" }
        )
    }
}

/**
 * The timestamp is in seconds and is multiplied by 1000 for Date. For example, 86400 gives
 * "02.01.1970" in a UTC default zone. Null, zero or negative input returns an empty string.
 */
private fun blogDate(ts: Long?): String = if (ts != null && ts > 0) SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(ts * 1000)) else ""
