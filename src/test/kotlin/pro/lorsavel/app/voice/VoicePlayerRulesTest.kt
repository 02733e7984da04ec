/*
 * Exercises the voice player's pure parts without a screen. frameSpans turns per-frame timings
 * into lists of starts and ends, and frameAt maps a playback position to a frame index through the
 * starts. VoicePlayerKeyHandler edits shared Compose state when keys are pressed. The handler is
 * given every piece of state it changes as a mutable state object, so each test builds its own set
 * and reads the results straight from it.
 */
package pro.lorsavel.app.voice

import android.media.MediaPlayer
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.data.Frame
import pro.lorsavel.app.data.VoiceTiming

/** The player's rules: the timings → frame spans, the frame at a position, the remote keys. */
@RunWith(AndroidJUnit4::class)
class VoicePlayerRulesTest {
    /**
     * Four frames with indexes 1 to 4; every other field keeps its default.
     */
    private val frames = (1..4).map { Frame(idx = it) }

    @Test fun timingsGiveEachFrameItsSpanAndThePositionItsFrame() {
        // Frame 3 has no voice: an empty span where frame 2 ended.
        val (starts, ends) = frameSpans(frames, listOf(VoiceTiming(1, 0.0, 2.0), VoiceTiming(2, 2.0, 3.5), VoiceTiming(4, 3.5, 6.0)))
        // Frame 3 has no timing, so it starts and ends at 3.5, where frame 2 ended, and its span
        // has zero length.
        assertEquals(listOf(0.0, 2.0, 3.5, 3.5), starts)
        assertEquals(listOf(2.0, 3.5, 3.5, 6.0), ends)
        // frameAt returns a zero-based position in starts. 1.99 lies before 2.0, so it gets index
        // 0, while exactly 2.0 already belongs to index 1.
        assertEquals(0, frameAt(1.99, starts))
        assertEquals(1, frameAt(2.0, starts))
        // The skipped frame is passed over.
        assertEquals(3, frameAt(4.0, starts))
        // A position past the last end stays on the last frame, index 3.
        assertEquals(3, frameAt(60.0, starts))
        // A position before the first start gives -1.
        assertEquals(-1, frameAt(-1.0, listOf(0.5)))
    }

    /**
     * Holds all the state the key handler edits. It starts at saturation 100, volume 95, auto on
     * and frame 0, for a three-frame film whose boundary lists are 2 seconds apart.
     */
    private class Player(isTv: Boolean) {
        val menuOpen = mutableStateOf(false)
        val menuRow = mutableIntStateOf(0)
        val sat = mutableIntStateOf(100)
        val volume = mutableIntStateOf(95)
        val auto = mutableStateOf(true)
        val idx = mutableIntStateOf(0)
        val keys = VoicePlayerKeyHandler(
            isTv, menuOpen, menuRow, sat, volume, mutableStateOf<MediaPlayer?>(null), auto, idx,
            listOf(2.0, 4.0, 6.0), listOf(0.0, 2.0, 4.0), BooleanArray(1), mutableStateOf(false),
            mutableStateOf((1..3).map { Frame(idx = it) }),
        )

        /**
         * Wraps an Android key-down event in a Compose KeyEvent and returns whether the handler
         * consumed it.
         */
        fun press(code: Int) = keys(KeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, code)))
    }

    @Test fun leftAndRightStepFramesWithinTheFilm() {
        val p = Player(isTv = false)
        // Three presses of right from frame 0 stop at index 2, the last of the three frames.
        p.press(AndroidKeyEvent.KEYCODE_DPAD_RIGHT); p.press(AndroidKeyEvent.KEYCODE_DPAD_RIGHT); p.press(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(2, p.idx.intValue)
        p.press(AndroidKeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(1, p.idx.intValue)
        // A key-up event is not consumed.
        assertFalse(p.keys(KeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_UP, AndroidKeyEvent.KEYCODE_DPAD_LEFT))))
    }

    @Test fun selectTogglesAutoOnAPhoneAndOpensTheMenuOnATv() {
        val phone = Player(isTv = false)
        phone.press(AndroidKeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(phone.auto.value)
        assertFalse(phone.menuOpen.value)

        val tv = Player(isTv = true)
        tv.press(AndroidKeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(tv.menuOpen.value)
        // On a TV with the menu open, row 0 is saturation, and right raises it from 100 to 110.
        tv.press(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(110, tv.sat.intValue)
        tv.press(AndroidKeyEvent.KEYCODE_DPAD_DOWN); tv.press(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)
        // Row 1 is volume; right takes it from 95 to 100.
        assertEquals(100, tv.volume.intValue)
        tv.press(AndroidKeyEvent.KEYCODE_DPAD_DOWN); tv.press(AndroidKeyEvent.KEYCODE_DPAD_LEFT)
        // Row 2 is auto; left turns it off, and the frame stays at 0.
        assertFalse(tv.auto.value)
        assertEquals(0, tv.idx.intValue)
        tv.press(AndroidKeyEvent.KEYCODE_DPAD_DOWN); tv.press(AndroidKeyEvent.KEYCODE_DPAD_CENTER)
        // Row 3: select there closes the menu.
        assertFalse(tv.menuOpen.value)
    }
}
