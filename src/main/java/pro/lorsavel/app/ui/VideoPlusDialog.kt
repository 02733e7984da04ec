/*
 * Draws a modal card over a dimmed full-screen backdrop: the film title, a fixed note, and two
 * full-width buttons wired to onInfo and onClose. The function keeps no state of its own. The
 * caller owns the selected index and both actions, and the index only changes the button borders.
 * Taps on the backdrop call onClose. Taps inside the card are absorbed, so only the two buttons
 * react there.
 */
package pro.lorsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Диалог для видео, доступного по подписке Диафильм+.
 *  Вверху — название фильма шрифтом с засечками, под ним пояснение.
 *  Ниже две кнопки: «Узнать о Диафильм+» и «Закрыть». Тап вне карточки
 *  закрывает диалог. */
@Composable
fun VideoPlusDialog(
    title: String,
    selected: Int, // 0 — подробнее, 1 — закрыть
    onInfo: () -> Unit,
    onClose: () -> Unit,
) {
    // The backdrop fills the screen with a translucent tint. Any tap that reaches its detector
    // closes the dialog, which is what makes a tap outside the card dismiss it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x8C14100A))
            .pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) },
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here. The 18dp margin comes first, so the card never touches the
        // screen edges. widthIn is applied before fillMaxWidth, so the card fills narrow screens
        // but stops at 420dp on wide ones. Clip precedes the background, so the fill gets rounded
        // corners. The final 24dp padding lies inside the filled area. The card's own detector
        // takes each tap first, so the backdrop does not see it as a tap.
        Column(
            Modifier
                .padding(18.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Surface)
                .pointerInput(Unit) { detectTapGestures(onTap = { /* перехват, чтобы клик в карточке не закрывал диалог */ }) }
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title is wrapped in guillemets. An empty title still shows the pair of quotes.
            // The fixed 27sp line height keeps wrapped long titles evenly spaced.
            Text("«$title»",
                color = Ink, fontSize = 22.sp, fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center, lineHeight = 27.sp)
            // The explanatory text is a fixed string; only the title above depends on the
            // arguments.
            Text("Этот видеодиафильм доступен по подписке Диафильм+. Узнайте, что входит в подписку и сколько она стоит.",
                color = Muted, fontSize = 15.sp,
                textAlign = TextAlign.Center, lineHeight = 21.sp)
            // The 8dp top padding adds to the parent's 10dp spacing, which separates the buttons
            // from the text more than the text lines are from each other.
            Column(
                Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Clip, background and border all use the same shape so their rounded corners line
                // up.
                val shape = RoundedCornerShape(10.dp)
                // «Узнать о Диафильм+» — зелёный градиент и светлый текст. Рамка
                // выбранной кнопки рисуется через border, который не влияет на layout.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp)
                        .clip(shape)
                        .background(
                            Brush.linearGradient(listOf(Color(0xFF217E5B), Color(0xFF175F3F))),
                            shape
                        )
                        .border(
                            if (selected == 0) 3.dp else 0.dp,
                            if (selected == 0) Color.White else Color.Transparent,
                            shape
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onInfo
                        )
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The light label colour keeps the text readable on the dark green gradient.
                    Text("Узнать о Диафильм+",
                        color = Color(0xFFF3FFF8), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                // «Закрыть» — без заливки: выбранная получает толстую рамку цвета Beam,
                // невыбранная — тонкую рамку цвета Line.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp)
                        .clip(shape)
                        .border(
                            if (selected == 1) 3.dp else 1.5.dp,
                            if (selected == 1) Beam else Line,
                            shape
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onClose
                        )
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // With selected = 1, only this button gets the thick Beam border and the green
                    // button loses its white border. Any value other than 0 or 1 highlights
                    // neither button. Both buttons pass indication = null, so there is no ripple,
                    // and the selected border is the only highlight.
                    Text("Закрыть",
                        color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
