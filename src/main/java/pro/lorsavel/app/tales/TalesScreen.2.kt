/*
 * Draws the reward and action area of a tale section and holds the back-step and focus helpers it
 * uses. TalesSectionScreen picks its content from completed and section.bonus. Before completion
 * it shows a reward heading, a film button, a coloring button and a gift offer. After completion
 * the film button becomes primary and the actions sit in a row. The coloring flag, gift progress
 * and caption are MutableState values passed in by the caller, so clicks write them and
 * recomposition shows the change.
 */
package pro.lorsavel.app.tales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import pro.lorsavel.app.R
import pro.lorsavel.app.ui.beam
import pro.lorsavel.app.ui.ink

private fun readString(state: MutableState<String?>): String? = state.value
private fun readInt(state: MutableState<Int?>): Int? = state.value

// Steps back one level: first the selection, then the chosen film, then leaves the screen.
private fun talesScreenBack(
    onBack: () -> Unit,
    selected: MutableState<Int?>,
    chosenFilm: MutableState<String?>,
) {
    // Only one level is cleared per call: with both values set, the first call clears selected,
    // the second clears chosenFilm, and the third calls onBack.
    when {
        readInt(selected) != null -> selected.value = null
        readString(chosenFilm) != null -> chosenFilm.value = null
        else -> onBack()
    }
}

/**
 * Down goes to slotExtras when hasExtras is true, otherwise to slotColoring. Cancel on left and
 * right stops sideways moves away from the button.
 */
private fun focusDownAndSides(
    hasExtras: Boolean,
    slotExtras: FocusRequester,
    slotColoring: FocusRequester,
    fp: FocusProperties,
) {
    fp.down = if (hasExtras) slotExtras else slotColoring
    fp.left = FocusRequester.Cancel
    fp.right = FocusRequester.Cancel
}

private fun playFilm(meta: TaleMeta, film: String, onPlay: (String, String) -> Unit) {
    // onPlay receives the media URL built from film first and the tale title second.
    onPlay(taleMediaUrl(film), meta.title)
}

@Composable
private fun TalesSectionScreen(
    section: TaleSection?,
    completed: Boolean,
    actionFocus: FocusRequester,
    onPlay: (String, String) -> Unit,
    meta: TaleMeta,
    questionFocus: FocusRequester,
    extrasTaskFocus: FocusRequester,
    showColoring: MutableState<Boolean>,
    scope: CoroutineScope,
    onContinue: (String) -> Unit,
    yielding: MutableState<Boolean>,
    giftCaption: MutableState<String?>,
    slotState: MutableState<Boolean>,
    slotExtraState: MutableState<Boolean>,
) {
    // A null section renders nothing.
    if (section == null) return
    // A null extras yields null, and the comparison with true turns that into false.
    val hasExtras = section.extras?.let { it.questions.isNotEmpty() || !it.task?.text.isNullOrBlank() } == true
    val film = section.bonus?.film
        ?.takeIf { it.isNotBlank() }
    val colorList = section.bonus?.coloring ?: emptyList()
    // When completed and there is no film, a 48 dp spacer takes the film button's place.
    if (completed && film == null) Spacer(Modifier.height(48.dp))
    // After completion the block appears only if there is a film, because the coloring button
    // shows only before completion.
    if (film != null || (!completed && colorList.isNotEmpty())) {
        if (!completed) Text("Награда за прохождение", color = beam, fontSize = 22.sp)
        if (film != null) {
            // After completion the film button passes focus down to the extras slot.
            val filmMod = if (completed)
                Modifier.focusRequester(actionFocus)
                    .focusProperties { focusDownAndSides(hasExtras, questionFocus, extrasTaskFocus, it) }
            else Modifier.focusRequester(actionFocus)
            TaleButton("Смотреть озвученный диафильм", primary = completed, modifier = filmMod,
                iconRes = R.drawable.tale_video, iconSize = 48.dp) {
                playFilm(meta, film, onPlay)
            }
        }
        if (!completed && colorList.isNotEmpty())
            TaleButton("Набор раскрасок · ${colorList.size}", false, iconRes = R.drawable.tale_pencils,
                onClick = { showColoring.value = true })
    }
    if (!completed) section.film_gift?.let { gift ->
        val prefix = if (gift.reason == "all") "Ты нашёл все концовки! Подарок: " else "Подарок: "
        Text(prefix + gift.title, color = ink, fontSize = 18.sp)
        // The label reads yielding, so it switches while openGiftFilm has it set; that call also
        // gets giftCaption to fill.
        TaleButton(
            if (yielding.value) "Открываем диафильм…" else "Открыть подарочный диафильм",
            false,
            iconRes = R.drawable.tale_gift,
            onClick = { openGiftFilm(scope, yielding, gift, onContinue, giftCaption) }
        )
        // The caption line appears only once giftCaption holds text.
        giftCaption.value?.let { Text(it, color = ink, fontSize = 16.sp) }
    }
    // The same argument list serves both layouts; only the modifier differs.
    val actions: @Composable (Modifier) -> Unit = { mod ->
        SectionActions(completed, hasExtras, slotState, meta, film, actionFocus, questionFocus,
            extrasTaskFocus, slotExtraState, mod)
    }
    // Once completed, the actions sit in a fixed-height row and take its full width.
    if (completed) {
        Row(
            Modifier.fillMaxWidth().height(48.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight is available only inside the Row, which is why actions takes its modifier as
            // a parameter.
            actions(Modifier.weight(1f))
        }
    } else {
        actions(Modifier)
    }
}
