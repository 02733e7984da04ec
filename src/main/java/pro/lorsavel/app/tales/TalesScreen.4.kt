/*
 * Renders tale text and an information dialog with Compose, using different font sizes, widths and
 * corner radii on television than on phones. TaleBody picks a font size and line height from the
 * device kind and the ending and card flags. It then shows the text as one block or, on TV, splits
 * it around the first multi-line italic block and lays that block out in two columns.
 * TaleInfoDialog detects TV mode itself and opens a dialog with a title row and a close button. It
 * moves focus to that button after the first frame and places the caller's content in a column
 * below.
 */
package pro.lorsavel.app.tales

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pro.lorsavel.app.ui.blue
import pro.lorsavel.app.ui.ink
import pro.lorsavel.app.ui.paper
import kotlin.text.Regex

@Composable
private fun TaleBody(text: String, isTv: Boolean, ending: Boolean, card: Boolean = false) {
    // Phones always get 21sp whatever the flags are; on TV, ending and card share the smaller
    // 16.5sp.
    val bodySize = when {
        !isTv -> 21.sp
        ending || card -> 16.5.sp
        else -> 19.sp
    }
    // Phones get a fixed 29sp line height. On TV, card is checked before ending, so a call with
    // both flags gets 24.75sp.
    val bodyLine = if (isTv) when {
        card -> 24.75.sp
        ending -> 23.sp
        else -> 24.7.sp
    } else 29.sp
    // On TV a multi-line italic block is laid out in two side-by-side columns.
    val italicBlock = if (isTv) Regex("<i>([^<]*\\n[^<]*)</i>").find(text) else null
    if (italicBlock == null) {
        Text(TaleRules.plainText(text), color = ink, fontSize = bodySize, fontFamily = FontFamily.SansSerif,
            lineHeight = bodyLine, onTextLayout = TaleTextLayout::taleBody1Layout)
        return
    }
    // range.first is the index of '<' in the opening tag and range.last is the '>' of the closing
    // tag, so before and after leave out both tags. Blank pieces are not shown.
    val before = TaleRules.plainText(text.substring(0, italicBlock.range.first)).trim()
    val after = TaleRules.plainText(text.substring(italicBlock.range.last + 1)).trim()
    if (before.isNotBlank()) Text(before, color = ink, fontSize = bodySize, fontFamily = FontFamily.SansSerif, lineHeight = bodyLine, onTextLayout = TaleTextLayout::taleBody2Layout)
    val lines = italicBlock.groupValues[1].trim().lines()
    // The first column takes the extra line when the count is odd: five lines give (5+1)/2 = 3 on
    // the left and 2 on the right.
    val first = lines.take((lines.size + 1) / 2).joinToString("\n")
    val second = lines.drop((lines.size + 1) / 2).joinToString("\n")
    // Equal weights give each column half of the row width, minus the 12dp gap, with their tops
    // aligned.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(first, modifier = Modifier.weight(1f), color = ink, fontSize = bodySize, fontFamily = FontFamily.SansSerif, lineHeight = bodyLine, onTextLayout = TaleTextLayout::taleBody31Layout)
        Text(second, modifier = Modifier.weight(1f), color = ink, fontSize = bodySize, fontFamily = FontFamily.SansSerif, lineHeight = bodyLine, onTextLayout = TaleTextLayout::taleBody32Layout)
    }
    if (after.isNotBlank()) Text(after, color = ink, fontSize = bodySize, fontFamily = FontFamily.SansSerif, lineHeight = bodyLine, onTextLayout = TaleTextLayout::taleBody4Layout)
}

private object TaleTextLayout {
    fun taleBody1Layout(result: TextLayoutResult) {}

    fun taleBody2Layout(result: TextLayoutResult) {}
    fun taleBody31Layout(result: TextLayoutResult) {}
    fun taleBody32Layout(result: TextLayoutResult) {}
    fun taleBody4Layout(result: TextLayoutResult) {}
}

@Composable
private fun TaleInfoDialog(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val context = LocalContext.current
    // A failed cast or a missing service gives null, which does not equal the television constant,
    // so the dialog falls back to phone sizing.
    val isTv = (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    val closeFocus = remember { FocusRequester() }
    // Keyed on Unit, this runs once while the dialog stays composed. Waiting one frame lets the
    // button attach closeFocus before requestFocus is called on it.
    LaunchedEffect(Unit) {
        withFrameNanos {}
        closeFocus.requestFocus()
    }
    // Turning off the platform default width lets the fillMaxWidth fractions below set the
    // dialog's width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxWidth(if (isTv) 0.72f else 1f).fillMaxHeight(if (isTv) 0.86f else 0.92f)
                .background(paper, RoundedCornerShape(if (isTv) 28.dp else 14.dp)).border(3.dp, blue).padding(28.dp),
            content = {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = ink, fontSize = if (isTv) 30.sp else 22.sp, fontFamily = FontFamily.SansSerif, modifier = Modifier.weight(1f))
                    // Both this button and a dismiss request from back or an outside tap call the
                    // same onClose.
                    OutlinedButton(onClose, modifier = Modifier.focusRequester(closeFocus)) { Text("Закрыть") }
                }
                Column(Modifier.padding(top = 12.dp).fillMaxWidth().weight(1f).talesVerticalScroll().padding(end = 8.dp), verticalArrangement = Arrangement.spacedBy(22.dp), content = content)
            }
        )
    }
}
