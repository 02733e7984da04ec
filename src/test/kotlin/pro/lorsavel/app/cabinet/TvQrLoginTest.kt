/*
 * Checks the TV cabinet's QR sign-in end to end. tvMode switches the app to its TV layout,
 * ActivityScenario launches MainActivity, and the empty rule reads that activity's screen.
 * showCabinet opens the cabinet, whose text shows the code. post then plays the phone's part: it
 * sends the code and an email to tv/send, reads the code the server recorded for that email, and
 * confirms through tv/confirm. The TV shows the email once its timed checks see the confirmation.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.Stub
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.tvhome.tvMode
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.cabinet

/** The TV's cabinet signs in by its QR code once a phone confirms the code on the stub's page. */
@RunWith(AndroidJUnit4::class)
class TvQrLoginTest {
    init { Stub.server }

    @get:Rule val rule = createEmptyComposeRule()
    private val state = Stub.server.state

    /** The phone's side: a form sent to the page the QR leads to. */
    private fun post(path: String, vararg form: Pair<String, String>): Int =
        (URL(Stub.server.url + path).openConnection() as HttpURLConnection).run {
            // doOutput allows a request body, so the form can be written.
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.use { out -> out.write(form.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
            // Reading responseCode sends the request and returns its status.
            responseCode
        }

    @Test fun theTvSignsInOnceThePhoneConfirmsItsCode() {
        tvMode()
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            sc.onActivity { it.showCabinet = true }
            rule.waitForText("Код: ", 60_000)
            // The code is the text after the "Код: " prefix.
            val code = rule.texts().first { it.startsWith("Код: ") }.removePrefix("Код: ")
            val email = "tv@example.org"
            assertEquals(200, post("tv/send", "tv" to code, "email" to email))
            val sent = synchronized(state) { state.cabinet.emailCodes.getValue(email) }
            assertEquals(200, post("tv/confirm", "tv" to code, "email" to email, "code" to sent))
            // Advancing the clock by 500 ms per check lets the TV's timed checks run until the
            // confirmed email appears.
            waitFor(30_000) { rule.mainClock.advanceTimeBy(500); email in rule.texts() }
            sc.onActivity { it.showCabinet = false }
        }
    }
}
