/*
 * Maps a block's screen top to a scroll offset and animates there.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** После короткой паузы плавно прокручивает так, чтобы блок оказался у верха контейнера с отступом marginPx. */
suspend fun scrollToSection(ctl: PlusScrollCtl, marginPx: Float, topY: MutableState<Float>) {
    delay(80)
    // E.g. scroll 300, topY 900, containerTop 100, margin 16 gives 1084, clamped to maxValue.
    val target = (ctl.scroll.value + (topY.value - ctl.containerTop()) - marginPx)
        .toInt()
        .coerceIn(0, ctl.scroll.maxValue)
    ctl.scroll.animateScrollTo(target)
}
