/*
 * Drives the buttons shown at the end of a tale. giftButtonClick ignores clicks while
 * giftOpening is true and otherwise runs openGiftFilm in the given coroutine scope.
 * DiscussionAndRestartButtons lays out the discussion and restart buttons, decides which one takes
 * primaryRequester, and links them for left and right focus moves.
 */
package pro.lorsavel.app.tales

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.lorsavel.app.R
import pro.lorsavel.app.data.Film

internal fun giftButtonClick(
    scope: CoroutineScope,
    giftOpening: MutableState<Boolean>,
    gift: TaleGift,
    onOpenFilm: (Film) -> Unit,
    giftError: MutableState<String?>
) {
    // Drops clicks while giftOpening is true, so a second click cannot launch another action.
    if (giftOpening.value) return
    scope.launch {
        openGiftFilm(gift, onOpenFilm, giftOpening, giftError)
    }
}

@Composable
internal fun DiscussionAndRestartButtons(
    isTv: Boolean,
    showDiscussion: Boolean,
    sidState: MutableState<Int?>,
    meta: TaleMeta,
    film: String?,
    primaryRequester: FocusRequester,
    discussionRequester: FocusRequester,
    restartRequester: FocusRequester,
    extrasDialogState: MutableState<Boolean>,
    modifier: Modifier
) {
    var remainingModifier = modifier
    // On TV but with no discussion button, a 48 dp spacer takes the discussion button's place.
    if (isTv && !showDiscussion) Spacer(modifier.height(48.dp))
    if (showDiscussion) {
        // The discussion button gets primaryRequester only when film is null. For example,
        // with isTv true, showDiscussion true and film null, discussion gets primary
        // focus and its right move leads to restart, whose left move leads back.
        var discussionModifier = if (film == null) {
            modifier.focusRequester(primaryRequester)
        } else {
            remainingModifier
        }
        if (isTv) {
            // Discussion button sits left of the restart button; focus can't leave to the left
            discussionModifier = discussionModifier
                .focusRequester(discussionRequester)
                .focusProperties {
                    right = restartRequester
                    left = FocusRequester.Cancel
                    // With a film, neither button here holds primaryRequester, so the up
                    // move goes to wherever it is attached.
                    if (film != null) up = primaryRequester
                }
        }
        TaleButton(
            label = "Вопросы для обсуждения",
            modifier = discussionModifier,
            iconRes = R.drawable.tale_discussion,
            iconSize = 48.dp
        ) {
            extrasDialogState.value = true
        }
    }
    // Restart takes primaryRequester only when there is neither a discussion button nor a
    // film, so at most one button here holds it.
    remainingModifier = if (showDiscussion || film != null) remainingModifier else modifier.focusRequester(primaryRequester)
    if (isTv) {
        remainingModifier = remainingModifier
            .focusRequester(restartRequester)
            .focusProperties {
                left = if (showDiscussion) discussionRequester else FocusRequester.Cancel
                right = FocusRequester.Cancel
                if (film != null) up = primaryRequester
            }
    }
    TaleButton(
        label = "Начать заново",
        modifier = remainingModifier,
        iconRes = R.drawable.tale_restart,
        iconSize = 48.dp
    ) {
        // Restarting sets the current section back to meta.start.
        sidState.value = meta.start
    }
}
