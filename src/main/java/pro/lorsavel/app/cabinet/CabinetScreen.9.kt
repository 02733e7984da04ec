/*
 * Shows the subscription offer in Compose: a title, a bordered card listing plan benefits with
 * round check badges, and one row per plan. Each plan's saving is worked out against paying the
 * monthly price for the same number of months. Tapping a row calls onPick with the plan's key and
 * display name; busy and isTv are passed through to each row.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.line
import pro.lorsavel.app.ui.surface

// Subscription block: header, list of benefits and the plan rows.
@Composable
private fun PlusSection(isTv: Boolean, busy: Boolean, onPick: (String, String) -> Unit) {
    Text("Подписка Диафильм+", color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
    val caps = listOf(
        "Все отреставрированные диафильмы без ограничений",
        "Дополнительные диафильмы в формате видео",
        "Увеличенный лимит озвучек — до 10 в месяц",
        "Месяц и год — с автопродлением, отключить можно в любой момент",
        "3 года — разовый платёж без автосписания"
    )
    // Both branches build the same clipped, bordered card; only on TV is its width capped at
    // 620dp, while on phones it fills the full width.
    Column(
        if (isTv) Modifier.fillMaxWidth().widthIn(max = 620.dp).clip(RoundedCornerShape(14.dp)).background(surface).border(1.dp, line, RoundedCornerShape(14.dp)).padding(14.dp)
        else Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(surface).border(1.dp, line, RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        caps.forEach { t ->
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The 1dp top padding lowers the 20dp badge slightly so it lines up with the first
                // line of its text, which is top-aligned.
                Box(
                    Modifier.padding(top = 1.dp).size(20.dp).clip(CircleShape).background(beam),
                    contentAlignment = Alignment.Center
                ) { Text("✓", color = bg, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                // weight(1f) gives the text the rest of the row's width, so long benefits wrap
                // beside the badge instead of pushing it aside.
                Text(t, color = ink, fontSize = if (isTv) 17.sp else 14.sp, lineHeight = if (isTv) 22.sp else 19.sp, modifier = Modifier.weight(1f))
            }
        }
    }
    // Each entry holds the key passed to onPick, the displayed name, and a pair of price in rubles
    // and length in months.
    val plans = listOf(
        Triple("month", "Месяц", 390 to 1),
        Triple("year", "Год", 3900 to 12),
        Triple("3year", "3 года", 9900 to 36)
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        plans.forEach { (key, name, rub) ->
            // saving compared with paying 390 every month for the same period
            val full = 390 * rub.second
            // Year: 390*12=4680, minus 3900 gives 780. Three years: 390*36=14040, minus 9900 gives
            // 4140. Month: 390-390 gives 0.
            val save = full - rub.first
            // A saving is shown only when it is positive and the plan is longer than one month, so
            // the monthly row always gets null.
            SubPlanRow(name, rub.first, if (save > 0 && rub.second > 1) save else null, busy, isTv) { onPick(key, name) }
        }
    }
}
