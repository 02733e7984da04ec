/*
 * Routes remote and keyboard key-down events for the voice player. While the menu is open, arrows
 * and select edit one of four menu rows. Otherwise left and right step frames through goTo, and
 * select either opens the menu on TV or calls toggleAuto. Returning false for other keys leaves
 * them to other handlers.
 */
package pro.lorsavel.app.voice

import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import pro.lorsavel.app.data.Frame

/**
 * Обработчик пульта/клавиатуры для VoicePlayerScreen.
 */
internal class VoicePlayerKeyHandler(
    private val isTv: Boolean,
    private val menuOpen: MutableState<Boolean>,
    private val menuRow: MutableIntState,
    private val sat: MutableIntState,
    private val volume: MutableIntState,
    private val player: MutableState<MediaPlayer?>,
    private val auto: MutableState<Boolean>,
    private val idx: MutableIntState,
    private val ends: List<Double>,
    private val starts: List<Double>,
    private val seekFlag: BooleanArray,
    private val ready: MutableState<Boolean>,
    private val frames: MutableState<List<Frame>>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is handled, so each press acts once; key-up and other events pass through.
        if (event.type != KeyEventType.KeyDown) return false
        return if (menuOpen.value) {
            handleMenuKey(event)
        } else {
            handleMainKey(event)
        }
    }

    private fun handleMenuKey(event: KeyEvent): Boolean = when (event.key) {
        // Rows wrap modulo 4, and adding 3 moves up one row, so row 0 goes to row 3.
        Key.DirectionUp -> { menuRow.intValue = (menuRow.intValue + 3) % 4; true }
        Key.DirectionDown -> { menuRow.intValue = (menuRow.intValue + 1) % 4; true }
        Key.DirectionLeft, Key.DirectionRight -> {
            val d = if (event.key == Key.DirectionRight) 10 else -10
            when (menuRow.intValue) {
                // Saturation changes in steps of 10 within 0..200 and volume within 0..100; for
                // example, volume 95 plus 10 stays at 100.
                0 -> sat.intValue = (sat.intValue + d).coerceIn(0, 200)
                1 -> volume.intValue = (volume.intValue + d).coerceIn(0, 100)
                // On row 2 either arrow calls toggleAuto, whatever its direction.
                2 -> toggleAuto(player, auto, idx, ends, starts, seekFlag, ready)
            }
            true
        }
        Key.DirectionCenter, Key.Enter -> {
            when (menuRow.intValue) {
                2 -> toggleAuto(player, auto, idx, ends, starts, seekFlag, ready)
                // Row 3 closes the menu, while rows 0 and 1 consume select without changing
                // anything.
                3 -> menuOpen.value = false
            }
            true
        }
        else -> false
    }

    private fun handleMainKey(event: KeyEvent): Boolean = when (event.key) {
        Key.DirectionRight -> { goTo(frames, idx, ends, starts, seekFlag, player, ready, idx.intValue + 1); true }
        Key.DirectionLeft -> { goTo(frames, idx, ends, starts, seekFlag, player, ready, idx.intValue - 1); true }
        Key.DirectionCenter, Key.Enter -> {
            // The menu always opens on row 0, whichever row was selected last time.
            if (isTv) { menuOpen.value = true; menuRow.intValue = 0 } else toggleAuto(player, auto, idx, ends, starts, seekFlag, ready)
            true
        }
        else -> false
    }
}
