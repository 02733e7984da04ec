/*
 * Walks the voice studio from a film card through recording, uploading, finishing, paying, sharing
 * and deleting, against the stub server under Robolectric. m4a builds tiny audio files whose
 * header gives a chosen length, and record writes one where the recorder's output is read, so the
 * app uploads it as the take. Each test seeds stub state under its lock, drives the screen by
 * visible text, and reads the state back to check what reached the server. close clears the voice
 * screen and the film card at the end of each test.
 */
package pro.lorsavel.app.voice

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import pro.lorsavel.app.appRule
import pro.lorsavel.app.guestUser
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.User
import stubs.VoiceFragment
import stubs.VoiceOver
import stubs.nowSeconds
import stubs.voiceStudio
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Wait cap in milliseconds for every wait in this file.
 */
private const val T = 60_000L

/** A tiny M4A that says it lasts [seconds]: ftyp, moov/mvhd (timescale 1000), 2000 bytes of mdat. */
fun m4a(seconds: Double): ByteArray {
    // An MP4 box is a 4-byte big-endian length that counts its own 8-byte header, then the
    // 4-character type, then the body. The mdat box with 2000 bytes is therefore 2008 bytes long.
    fun box(type: String, body: ByteArray) = ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
    // The mvhd body holds version and flags, creation and modification times, all 0, then
    // timescale 1000 and the duration in those units: for 1.5 s the duration is 1500. The rest of
    // the 100 bytes stays zero.
    val mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((seconds * 1000).toInt()).array()
    // The boxes follow in file order: ftyp, then moov holding only mvhd, then the media data.
    return box("ftyp", "M4A \u0000\u0000\u0000\u0000M4A isom".toByteArray()) + box("moov", box("mvhd", mvhd)) + box("mdat", ByteArray(2000))
}

/** The studio as a new user meets it: from the film card's «Озвучить» tile. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class VoiceStudioTest {
    /**
     * Reading Stub.server makes sure the stub exists before the app starts.
     */
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    private val state = Stub.server.state

    /**
     * The stub's record for the account the app is using. Tests change its fields under the state
     * lock.
     */
    private fun user(): User = guestUser(rule.activity)

    /**
     * Waits for the film's description from stub data as the sign that the card has loaded, then
     * taps the voice-over tile.
     */
    private fun openStudio(id: String) {
        rule.runOnUiThread { rule.activity.openFilm(Film(id)) }
        rule.waitForText(synchronized(state) { state.films.getValue(id).descr }, T)
        rule.onNodeWithText("Озвучить").performScrollTo().performClick()
        rule.waitForText("Студия озвучки", T)
    }

    /**
     * Fails when the text matches more than one node.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Records the shown frame: the microphone is the device, so the clip is put where MediaRecorder writes. */
    private fun record(n: Int, seconds: Double) {
        // The record button can be shown before it takes clicks, so this waits for one that has a
        // click action.
        waitFor(T) { rule.onAllNodes(hasText("● Записать") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        click("● Записать")
        rule.waitForText("■ Стоп", T)
        // The file is written between start and stop, so when stop is tapped the clip for frame n
        // at voice_n.m4a has the given length.
        File(rule.activity.cacheDir, "voice_$n.m4a").writeBytes(m4a(seconds))
        click("■ Стоп")
    }

    /**
     * Clears the voice screen and the film card on the UI thread.
     */
    private fun close() = rule.runOnUiThread { rule.activity.voiceScreen = null; rule.activity.filmCard = null }

    @Test fun twoFramesAreUploadedAlsoAfterTheNetworkComesBackAndFinishingMakesTheVoiceOver() {
        // The microphone permission is granted before any recording.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val id = "4bfb9f22c9"
        openStudio(id)
        val uid = user().id
        // This user's voice-over for the film in the stub; null until the first upload.
        fun vo() = synchronized(state) { state.voiceovers[uid to id] }

        record(1, 1.5)
        // Each frame keeps a list of uploaded fragments, and one take on frame 1 gives a list of
        // size 1.
        waitFor(T) { vo()?.frames?.get(1)?.size == 1 }

        // «›» moves to the next frame.
        click("›")
        // While the stub refuses requests, the take on frame 2 stays in the queue.
        Stub.server.unavailable = true
        try {
            record(2, 2.0)
            rule.waitForText("Ждут отправки: 1", T)
            // The studio's own try, refused, has ended (its status reload says so) while the server is down.
            rule.waitForText("Сервер недоступен", T)
            assertEquals(null, vo()?.frames?.get(2))
        } finally { Stub.server.unavailable = false }
        // Once the server is back, the user's «Отправить» sends the queued take.
        waitFor(T) { rule.onAllNodes(hasText("Отправить") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        click("Отправить")
        waitFor(T) { vo()?.frames?.get(2)?.size == 1 }
        assertEquals(listOf(0, 1), synchronized(state) { listOf(vo()!!.frames[1]!![0].k, vo()!!.frames[2]!![0].k) })

        rule.waitForText("Завершить озвучку", T)
        click("Завершить озвучку")
        rule.waitForText("Завершить без музыки", T)
        click("Завершить без музыки")
        rule.waitForText("Озвучка готова", T)
        synchronized(state) {
            // Timings add up the take lengths: frame 1 runs from 0 to 1.5, and frame 2 from 1.5 to
            // 1.5 + 2.0 = 3.5.
            assertEquals(listOf(Triple(1, 0.0, 1.5), Triple(2, 1.5, 3.5)), vo()!!.timings)
            // The film is now listed among the user's voiced films.
            assertTrue(id in user().voiced)
        }
        // Back on the card, «Смотреть» → «Со своей озвучкой» plays it: the frames follow the timings.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3500, 0) }
        rule.runOnUiThread { rule.activity.voiceScreen = null }
        waitFor(T) { rule.onAllNodesWithText("Смотреть").fetchSemanticsNodes().isNotEmpty() }
        click("Смотреть")
        rule.waitForText("Со своей озвучкой", T)
        rule.onNodeWithText("Со своей озвучкой").performClick()
        fun frameShown(n: Int) = rule.onAllNodesWithContentDescription("Кадр $n").fetchSemanticsNodes().isNotEmpty()
        waitFor(T) { frameShown(1) }
        // The looper and the Compose clock step 100 ms together until the position passes 1.5 s
        // and frame 2 shows.
        waitFor(T) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); rule.mainClock.advanceTimeBy(100); frameShown(2) }
        close()
    }

    @Test fun withTheQuotaUsedUpTheStudioOffersPacksAndPlusAndThePayLinkNeverConfirms() {
        val id = "0989f30cd3"
        rule.runOnUiThread { rule.activity.openFilm(Film(id)) }
        rule.waitForText(synchronized(state) { state.films.getValue(id).descr }, T)
        val u = user()
        // Seeding three free charges for this user makes the studio open on the purchase offer
        // instead of recording.
        synchronized(state) { state.voiceStudio.charged[u.id] = linkedMapOf("a" to "free", "b" to "free", "c" to "free") }
        rule.onNodeWithText("Озвучить").performScrollTo().performClick()

        rule.waitForText("Озвучки закончились", T)
        assertTrue(rule.texts().containsAll(listOf("1 озвучка — 99 ₽", "5 озвучек — 399 ₽", "Диафильм+ — 390 ₽/мес")))
        click("1 озвучка — 99 ₽")
        rule.waitForText("Ждём подтверждения оплаты…", T)
        // The tap starts an outside activity with a pay link for voice-over packs.
        assertTrue("/pay/voice-" in shadowOf(rule.activity).nextStartedActivity.data.toString())
        // Runs the Compose clock past 9 s in 500 ms steps, giving the payment check time to poll.
        // The stub never confirms, so no thanks appears and no slots are added.
        waitFor(T) { rule.mainClock.advanceTimeBy(500); rule.mainClock.currentTime > 9_000 }
        assertFalse(rule.texts().contains("Оплата получена — спасибо!"))
        assertEquals(null, synchronized(state) { state.voiceStudio.slotsLeft[u.id] })
        rule.onNodeWithText("Закрыть").performClick()

        // Closing the waiting dialog returns to the offer, whose Plus option opens the
        // subscription screen.
        rule.waitForText("Диафильм+ — 390 ₽/мес", T)
        click("Диафильм+ — 390 ₽/мес")
        waitFor(T) { rule.activity.showPlus }
        // Hides the subscription screen again before closing.
        rule.runOnUiThread { rule.activity.showPlus = false }
        close()
    }

    @Test fun aSubscriberAtTheMonthsLimitIsOfferedPacksButNotPlus() {
        val id = "c07889219f"
        rule.runOnUiThread { rule.activity.openFilm(Film(id)) }
        rule.waitForText(synchronized(state) { state.films.getValue(id).descr }, T)
        val u = user()
        // The current month as a four-digit year, a dash and a two-digit month; Calendar counts
        // months from 0, hence the + 1.
        val month = java.util.Calendar.getInstance().let { "%04d-%02d".format(it.get(java.util.Calendar.YEAR), it.get(java.util.Calendar.MONTH) + 1) }
        synchronized(state) {
            // A subscription that is active for one more day.
            u.subUntil = nowSeconds() + 86400
            // Thirteen charges: three free ones and ten counted against this month's subscription,
            // which puts the user at the month's limit.
            state.voiceStudio.charged[u.id] = LinkedHashMap((1..13).associate { "f$it" to if (it <= 3) "free" else "sub:$month" })
        }
        rule.onNodeWithText("Озвучить").performScrollTo().performClick()
        rule.waitForText("Лимит озвучек на месяц", T)
        assertTrue(rule.texts().contains("5 озвучек — 399 ₽"))
        // A subscriber is not offered Plus again.
        assertFalse(rule.texts().any { it.startsWith("Диафильм+") })
        click("Не сейчас")
        // Dismissing the offer leaves a way to buy more voice-overs.
        assertTrue(rule.texts().contains("Докупить озвучки"))
        close()
    }

    @Test fun aFinishedVoiceOverIsKeptAsAVersionSharedRevokedAndDeleted() {
        val id = "74a47ade60"
        rule.runOnUiThread { rule.activity.openFilm(Film(id)) }
        rule.waitForText(synchronized(state) { state.films.getValue(id).descr }, T)
        val u = user()
        synchronized(state) {
            // Seeds a finished one-frame voice-over of 2 s, so the studio opens on its ready
            // state.
            state.voiceovers[u.id to id] = VoiceOver(u.id, id).apply {
                frames[1] = mutableListOf(VoiceFragment(0, m4a(2.0), 2.0)); timings = listOf(Triple(1, 0.0, 2.0)); audio = m4a(2.0)
            }
        }
        rule.onNodeWithText("Озвучить").performScrollTo().performClick()
        rule.waitForText("Озвучка готова: 2 с", T)

        click("Сохранить как версию")
        // Saving makes version 1 with the same length.
        rule.waitForText("Версия 1 · 2 с", T)
        click("Поделиться ссылкой")
        rule.onNodeWithText("Поделиться").performClick()
        rule.waitForText("Ссылка: ", T)
        // After sharing, exactly one share belongs to this user.
        val share = synchronized(state) { state.shares.values.single { it.userId == u.id } }
        // Taps the line that shows the link, which brings up the revoke action.
        click(rule.texts().first { it.startsWith("Ссылка: ") })
        rule.onNodeWithText("Отозвать ссылку").performClick()
        // share is the stub's own object, so this reads the flag the stub sets on it when the link
        // is revoked.
        waitFor(T) { synchronized(state) { share.revoked } }

        click("Удалить всё")
        rule.waitForText("Удалить всю озвучку этого диафильма?", T)
        rule.onAllNodesWithText("Удалить").onLast().performClick() // the version row's «Удалить» lies under the dialog
        // Deleting everything closes the studio and removes the voice-over from the stub.
        waitFor(T) { rule.activity.voiceScreen == null }
        assertEquals(null, synchronized(state) { state.voiceovers[u.id to id] })
        close()
    }
}
