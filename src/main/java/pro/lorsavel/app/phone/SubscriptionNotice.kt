/*
 * The notice shown while cartoonLocked is set: the film needs the «Диафильм+» subscription.
 * «Подробнее» opens the Plus screen, «Закрыть» closes the notice.
 */
package pro.lorsavel.app.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pro.lorsavel.app.ui.remoteClick
import pro.lorsavel.app.ui.surface

/**
 * Draws a full-screen scrim at 60% black with a card of at most 420 dp over it; the notice has no
 * state of its own and only changes the activity's cartoonLocked and showPlus flags.
 */
@Composable
internal fun SubscriptionNotice(activity: MainActivity) {
    val close = { activity.cartoonLocked = false }
    // Clears cartoonLocked as well as raising showPlus, so the notice is gone once the Plus screen
    // opens.
    val details = { activity.cartoonLocked = false; activity.showPlus = true }
    // The scrim is clickable with no indication, so a tap anywhere outside the card runs close.
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000))
            .clickable(remember { MutableInteractionSource() }, null, onClick = close),
        contentAlignment = Alignment.Center,
    ) {
        // The empty click handler on the card takes taps on the card itself, so they never reach
        // the scrim behind it and close the notice.
        Column(
            Modifier.widthIn(max = 420.dp).padding(24.dp).clip(RoundedCornerShape(16.dp)).background(surface)
                .clickable(remember { MutableInteractionSource() }, null) {}.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ComposableSingletonsMainActivityKt.subscriptionNoticeText()
            Row(Modifier.align(Alignment.End)) {
                // Each button gets the same lambda through onClick and through remoteClick.
                TextButton(onClick = details, modifier = Modifier.remoteClick(details),
                    content = ComposableSingletonsMainActivityKt.detailsButtonText)
                TextButton(onClick = close, modifier = Modifier.remoteClick(close),
                    content = ComposableSingletonsMainActivityKt.closeButtonText)
            }
        }
    }
}
