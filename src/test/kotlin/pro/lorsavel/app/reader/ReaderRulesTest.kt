package pro.lorsavel.app.reader

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Paging rules: the first and last frame, the slider position to a frame. */
class ReaderRulesTest {
    private fun next(index: Int, total: Int): String {
        var out = ""
        goNext(mutableStateOf(index), mutableStateOf(total), mutableStateOf({ i: Int -> out = "index $i" }), mutableStateOf({ out = "finished" }))
        return out
    }

    @Test fun nextPagesUntilTheLastFrameThenFinishes() {
        assertEquals("index 1", next(0, 10))
        assertEquals("index 9", next(8, 10))
        assertEquals("finished", next(9, 10))
        assertEquals("finished", next(0, 1))
    }

    @Test fun sliderPositionGivesTheFrame() {
        assertEquals(0, readerFrameAt(0f, 200f, 10))
        assertEquals(4, readerFrameAt(99f, 200f, 10))
        assertEquals(9, readerFrameAt(200f, 200f, 10))
        assertEquals(9, readerFrameAt(250f, 200f, 10))
        assertEquals(0, readerFrameAt(-5f, 200f, 10))
        assertNull(readerFrameAt(10f, 200f, 0))
        // The thumb of frame i (i / (total - 1) of the bar) lands back on frame i.
        (0 until 10).forEach { i -> assertEquals(i, readerFrameAt(i / 9f * 200f, 200f, 10)) }
    }
}
