/*
 * Walks a phone user through the cabinet of MainActivity against Stub.server. Sign-in covers
 * entering the email, requesting a code, reading the code the server recorded in
 * state.cabinet.emailCodes and typing it. signIn then also waits for the account refresh. Tests
 * set up accounts, families, tokens and devices directly in the server's state and act through the
 * UI. They then assert on that state or send plain HTTP requests to the server. waitPolls moves
 * the rule's main clock while waitFor runs the looper, so the payment overlay's timed polls fire.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import pro.lorsavel.app.appRule
import pro.lorsavel.app.Stub
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import stubs.Family
import stubs.PaidSlot
import stubs.User
import stubs.cabinet
import stubs.nowSeconds

/** The cabinet from MainActivity's bottom bar, as a new user on a phone goes through it. */
@RunWith(AndroidJUnit4::class)
class CabinetTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()
    /**
     * The server's data, which the app's requests change from other threads; the reads and changes
     * below hold its lock.
     */
    private val state = Stub.server.state

    private fun openCabinet() {
        rule.onNodeWithContentDescription("Кабинет").performClick()
        rule.waitForText("Вход по почте")
    }

    /** Asks for a code for [email] and types the one the stub "mailed", or another when [wrong]. */
    private fun enterCode(email: String, wrong: Boolean = false) {
        rule.onNode(hasSetTextAction() and hasText("Почта")).performTextInput(email)
        rule.onNodeWithText("Получить код").performScrollTo().performClick()
        rule.waitForText("Код отправлен на")
        // getValue throws when no code was recorded for this email, so the test fails here if the
        // code request never reached the server.
        val sent = synchronized(state) { state.cabinet.emailCodes.getValue(email) }
        // The code boxes are the last text field (the catalog's search lies under the cabinet).
        val fields = rule.onAllNodes(hasSetTextAction())
        // A wrong code is chosen to differ from the sent one: a sent "0000" gives "1111", and any
        // other code, such as "4821", gives "0000".
        fields[fields.fetchSemanticsNodes().size - 1].performTextInput(if (!wrong) sent else if (sent == "0000") "1111" else "0000")
    }

    private fun signIn(email: String) {
        openCabinet()
        enterCode(email)
        rule.waitForText("Email привязанный к аккаунту:")
        // The sign-in ends with a refresh of the account; until then the plans read «…» and a top-up or plan tap is dropped.
        waitFor { "…" !in rule.texts() }
    }

    /** An account made by test code, subscribed with auto-renew (the stub's payments never confirm). */
    private fun subscriber(email: String): User = synchronized(state) {
        // 30 * 86400 seconds puts the end of the subscription thirty days from now.
        state.newUser(email).apply { subUntil = nowSeconds() + 30 * 86400; subAutoRenew = true }
    }

    /** Clicks [text] once it has come: parts of the cabinet (the family, the plans) load after the account. */
    private fun click(text: String) {
        rule.waitForText(text)
        // The scroll comes first because the button may lie below the visible part of the cabinet.
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Lets the overlay's 4-second polls run (Compose's clock and the network). */
    private fun waitPolls(cond: () -> Boolean) = waitFor(30_000) { rule.mainClock.advanceTimeBy(500); cond() }

    @Test fun guestSignsInByCodeAndKeepsTheFavourites() {
        openCabinet()
        // The guest the app signed in as on start is taken as the last guest in the server's
        // users.
        val guest = synchronized(state) { state.users.values.last { it.isGuest } }
        // The favourite is added on the server before sign-in, so the check below shows it carried
        // over to the email account.
        val film = synchronized(state) { state.films.keys.first().also { guest.favorites += it } }
        enterCode("anna@example.org")
        rule.waitForText("Email привязанный к аккаунту:")
        assertTrue(rule.texts().contains("anna@example.org"))
        synchronized(state) { assertTrue(film in state.users.values.first { it.email == "anna@example.org" }.favorites) }
    }

    @Test fun aWrongCodeIsRefused() {
        openCabinet()
        enterCode("boris@example.org", wrong = true)
        rule.waitForText("Неверный код")
        assertFalse(rule.texts().contains("Email привязанный к аккаунту:"))
    }

    @Test fun topUpAndPlanOpenThePayLinkAndNothingChanges() {
        signIn("vera@example.org")
        click("500 ₽")
        rule.waitForText("Страница оплаты открыта в браузере")
        // The pay page the tap opened is the data of the started intent.
        val page = shadowOf(rule.activity).nextStartedActivity.data.toString()
        assertTrue(page, "/pay/topup-" in page)
        // The test fetches the pay page itself and checks its text.
        val conn = URL(page).openConnection() as HttpURLConnection
        assertTrue(conn.inputStream.readBytes().decodeToString().contains("невозможна"))
        // A clock past 12 000 ms means three 4-second polls have run; the overlay still waits
        // because nothing changed on the server.
        waitPolls { rule.mainClock.currentTime > 12_000 }
        assertTrue(rule.texts().contains("Ждём подтверждения оплаты…"))
        rule.onNodeWithText("Закрыть").performClick()

        // [0] is the subscription card's own button; the plan rows follow.
        rule.onAllNodesWithText("Оформить")[1].performScrollTo().performClick()
        rule.waitForText("Подписка: Месяц")
        assertTrue("/pay/subscribe_recurring-" in shadowOf(rule.activity).nextStartedActivity.data.toString())
        synchronized(state) {
            val u = state.users.values.first { it.email == "vera@example.org" }
            // Balance 0 and no subscription show that opening the pay links alone changed nothing.
            assertEquals(0.0, u.balance, 0.0)
            assertFalse(u.hasSub())
        }
    }

    @Test fun theOverlayCountsAPaymentOnlyWhenTheServerShowsIt() {
        signIn("gleb@example.org")
        val user = synchronized(state) { state.users.values.first { it.email == "gleb@example.org" } }
        click("200 ₽")
        rule.waitForText("Ждём подтверждения оплаты…")
        // The server now shows the top-up, and the next poll of the overlay must report it.
        synchronized(state) { user.balance = 200.0 }
        waitPolls { rule.texts().contains("Оплата получена — спасибо!") }
        rule.onNodeWithText("Готово").performClick()
        // Index 3 reaches the plan row whose dialog reads «3 года», as the next wait checks.
        rule.onAllNodesWithText("Оформить")[3].performScrollTo().performClick()
        rule.waitForText("Подписка: 3 года")
        // A subscription ending three years from now is what the next poll must see for this plan.
        synchronized(state) { user.subUntil = nowSeconds() + 3 * 365 * 86400 }
        waitPolls { rule.texts().contains("Оплата получена — спасибо!") }
    }

    @Test fun cancellingAutoRenewTurnsItOff() {
        val user = subscriber("dina@example.org")
        signIn("dina@example.org")
        rule.waitForText("автопродление включено")
        click("Отключить автопродление")
        rule.waitForText("Автопродление отключено. Доступ сохраняется до")
        rule.waitForText("без автопродления")
        synchronized(state) { assertFalse(user.subAutoRenew) }
    }

    @Test fun familyInviteRevokeRemoveAndSlot() {
        val owner = subscriber("egor@example.org")
        synchronized(state) {
            // The family is set up directly: the owner, one member account and one paid slot
            // ending in a day.
            state.cabinet.families[owner.id] = Family(owner.id).apply {
                members += state.newUser("mila@example.org").id
                slots += PaidSlot("slot-1", nowSeconds() + 86400)
            }
        }
        signIn("egor@example.org")
        click("Пригласить одного члена семьи бесплатно")
        rule.waitForText("Ссылка-приглашение (одноразовая):")
        assertTrue(rule.texts().any { "/family/join/" in it })
        click("Отозвать")
        // The link's text leaves the screen once the invite is revoked.
        waitFor { rule.texts().none { "/family/join/" in it } }

        click("Исключить")
        waitFor { rule.texts().none { it == "mila@example.org" } }
        // This cancels the paid slot; the server marks it cancelled, which is asserted below.
        click("Отменить")
        rule.waitForText("автопродление отключено, доступно до")
        synchronized(state) {
            val fam = state.cabinet.families.getValue(owner.id)
            assertTrue(fam.members.isEmpty())
            // single() also requires exactly one slot to be left.
            assertTrue(fam.slots.single().cancelled)
        }
    }

    @Test fun aForgottenDevicesTokenIsRefused() {
        // The same account signed in on another device first (through the stub's API).
        val other = synchronized(state) {
            val u = state.newUser("zoya@example.org")
            // A token is issued and tied to device "tv-2", and that device is listed for the
            // account, as if it had signed in elsewhere.
            state.issueToken(u).also { t -> state.cabinet.tokenDevice[t] = "tv-2"; state.cabinet.devices[u.id] = linkedMapOf("tv-2" to stubs.Device("tv-2", "Телевизор")) }
        }
        signIn("zoya@example.org")
        rule.waitForText("Телевизор")
        rule.onAllNodesWithText("Отключить")[0].performScrollTo().performClick()
        waitFor { rule.texts().none { it.startsWith("Телевизор") } }
        val conn = URL(Stub.server.url + "api/me").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $other")
        // 401 shows the server no longer accepts the removed device's token.
        assertEquals(401, conn.responseCode)
    }
}
