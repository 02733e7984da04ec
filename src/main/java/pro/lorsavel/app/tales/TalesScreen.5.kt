/*
 * Lays out a rounded tale dialog panel that stacks a title, a content area that takes all leftover
 * height and a close button, and logs a warning when laid-out text overflows its bounds. The
 * noScroll flag both stops the content from scrolling and is passed on to the close button.
 */
package pro.lorsavel.app.tales

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.lorsavel.app.R
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.surface

// Body of the tale info dialog: title, the (optionally scrollable) content and a close button.
@Composable
private fun TaleInfoDialogContent(
    title: String,
    noScroll: Boolean,
    requester: FocusRequester,
    content: @Composable ColumnScope.() -> Unit,
    onClose: () -> Unit,
) {
    // The panel is capped at 820dp wide and 92% of the available height, so it never fills the
    // whole screen.
    Column(
        modifier = Modifier
            .widthIn(max = 820.dp)
            .fillMaxHeight(0.92f)
            .background(surface, RoundedCornerShape(18.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = beam, fontSize = 23.sp)
        // Because of weight(1f), long content shrinks or scrolls inside this column, and the title
        // and close button stay in view.
        Column(
            modifier = Modifier
                .weight(1f)
                .then(
                    if (noScroll) {
                        // With noScroll, content taller than the weighted area cannot be scrolled
                        // into view.
                        Modifier
                    } else {
                        Modifier.verticalScroll(rememberScrollState())
                    },
                ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            content()
        }
        // The caller's requester is attached here so that it can move focus to the close button
        // once the button is composed.
        TaleButton(
            "Закрыть",
            noScroll,
            Modifier.focusRequester(requester),
            iconRes = R.drawable.tale_close,
            onClick = onClose,
        )
    }
}

/**
 * Logs only the length of the whole input text, not where the text was clipped.
 */
private fun auditTaleText(layout: TextLayoutResult) {
    if (layout.hasVisualOverflow) {
        Log.w("TaleLayout", "Text overflow: ${layout.layoutInput.text.length} characters")
    }
}
