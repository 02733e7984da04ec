/*
 * Drives the buttons shown at the end of a tale. endingButtonClick ignores clicks while
 * playingEnding is true and otherwise runs openGiftFilm in the given coroutine scope.
 * actionButtons lays out the discussion and restart buttons, decides which one takes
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

internal fun endingButtonClick(
    scope: CoroutineScope,
    playingEnding: MutableState<Boolean>,
    gift: TaleGift,
    onGift: (Film) -> Unit,
    endingSummary: MutableState<String?>
) {
    // Drops clicks while playingEnding is true, so a second click cannot launch another action.
    if (playingEnding.value) return
    scope.launch {
        openGiftFilm(gift, onGift, playingEnding, endingSummary)
    }
}

@Composable
internal fun actionButtons(
    showAudio: Boolean,
    showDiscussion: Boolean,
    currentFrame: MutableState<Int?>,
    meta: TaleMeta,
    recordedUrl: String?,
    primaryRequester: FocusRequester,
    discussionRequester: FocusRequester,
    restartRequester: FocusRequester,
    showSummary: MutableState<Boolean>,
    modifier: Modifier
) {
    var remainingModifier = modifier
    // With audio but no discussion button, a 48 dp spacer takes the discussion button's place.
    if (showAudio && !showDiscussion) Spacer(modifier.height(48.dp))
    if (showDiscussion) {
        // The discussion button gets primaryRequester only when recordedUrl is null. For example,
        // with showAudio true, showDiscussion true and recordedUrl null, discussion gets primary
        // focus and its right move leads to restart, whose left move leads back.
        var discussionModifier = if (recordedUrl == null) {
            modifier.focusRequester(primaryRequester)
        } else {
            remainingModifier
        }
        if (showAudio) {
            // Discussion button sits left of the restart button; focus can't leave to the left
            discussionModifier = discussionModifier
                .focusRequester(discussionRequester)
                .focusProperties {
                    right = restartRequester
                    left = FocusRequester.Cancel
                    // With a recordedUrl, neither button here holds primaryRequester, so the up
                    // move goes to wherever it is attached.
                    if (recordedUrl != null) up = primaryRequester
                }
        }
        TaleButton(
            label = "Вопросы для обсуждения",
            modifier = discussionModifier,
            iconRes = R.drawable.tale_discussion,
            iconSize = 48.dp
        ) {
            showSummary.value = true
        }
    }
    // Restart takes primaryRequester only when there is neither a discussion button nor a
    // recordedUrl, so at most one button here holds it.
    remainingModifier = if (showDiscussion || recordedUrl != null) remainingModifier else modifier.focusRequester(primaryRequester)
    if (showAudio) {
        remainingModifier = remainingModifier
            .focusRequester(restartRequester)
            .focusProperties {
                left = if (showDiscussion) discussionRequester else FocusRequester.Cancel
                right = FocusRequester.Cancel
                if (recordedUrl != null) up = primaryRequester
            }
    }
    TaleButton(
        label = "Начать заново",
        modifier = remainingModifier,
        iconRes = R.drawable.tale_restart,
        iconSize = 48.dp
    ) {
        // Restarting sets the current frame back to meta.start.
        currentFrame.value = meta.start
    }
}
