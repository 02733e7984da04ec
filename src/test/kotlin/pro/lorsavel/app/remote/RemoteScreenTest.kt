/*
 * Acts as the TV through the API: it registers a room and posts volume 40. It then uses the
 * phone's remote screen from the catalog to pair by code and press OK on the round pad. The check
 * reads the room's queued commands on the stub.
 */
package pro.lorsavel.app.remote

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.appRule
import pro.lorsavel.app.Stub
import pro.lorsavel.app.data.Api
import pro.lorsavel.app.data.RemoteStateIn
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.remoteRooms

/** On a phone: the remote from the catalog's top bar, paired by the TV's code. */
@RunWith(AndroidJUnit4::class)
class RemoteScreenTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    @Test fun thePhoneShowsTheTvsVolumeAndSendsThePad() {
        // The test stands for the TV: a room and its state.
        val reg = runBlocking { Api.service.remoteRegister() }
        runBlocking { Api.service.remoteState(RemoteStateIn(reg.room, vol = 40)) }

        rule.onNodeWithContentDescription("Пульт").performClick()
        // The second text field on screen takes the pairing code.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(reg.code!!)
        rule.waitForText("Громкость: 40%")

        rule.onNodeWithContentDescription("Круглый пульт").performTouchInput { down(center); up() }
        val state = Stub.server.state
        // Queued commands hold JSON values, so the key reads as the quoted string "\"ok\"".
        waitFor { synchronized(state) { state.remoteRooms.getValue(reg.room).cmds.any { it["k"].toString() == "\"ok\"" } } }
    }
}
