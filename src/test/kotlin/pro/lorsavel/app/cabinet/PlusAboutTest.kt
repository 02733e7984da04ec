/*
 * Covers the Диафильм+ page reached from the subscription notice, the About screen reached from
 * it, and the payment endpoint each plan uses. The first test sets cartoonLocked to show the
 * notice and checks the HD count against the films with hasHd in the server's state. It finds that
 * a guest must sign in before subscribing, then opens About and returns. The second calls
 * subscribePlan and pickPlan directly in runBlocking and checks both resulting links.
 */
package pro.lorsavel.app.cabinet

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pro.lorsavel.app.appRule
import pro.lorsavel.app.Stub
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.waitForText

/** Диафильм+ from the subscription notice, About from it; and which endpoint a plan goes to. */
@RunWith(AndroidJUnit4::class)
class PlusAboutTest {
    init { Stub.server }

    @get:Rule val rule = appRule<MainActivity>()

    @Test fun plusOpensFromTheNoticeAsksToSignInAndOpensAbout() {
        // The flag is set on the main thread, where the app changes its own screen state.
        rule.runOnUiThread { rule.activity.cartoonLocked = true }
        rule.onNodeWithText("Подробнее").performClick()
        val hd = synchronized(Stub.server.state) { Stub.server.state.films.values.count { it.hasHd } }
        rule.waitForText("Просмотр всех отреставрированных диафильмов ($hd шт.)")
        // The current user is a guest without an email, so subscribing asks for sign-in instead of
        // opening a pay link.
        rule.onAllNodesWithText("Оформить")[0].performScrollTo().performClick()
        rule.waitForText("Подписка оформляется на вашу почту — сначала войдите в кабинете.")

        rule.onNodeWithText("Публичная оферта и политика конфиденциальности").performScrollTo().performClick()
        rule.waitForText("Версия ")
        assertTrue(rule.texts().containsAll(listOf("Политика конфиденциальности", "Публичная оферта", "Поддержка")))
        rule.runOnUiThread { rule.activity.onBack() }
        rule.waitForText("Тарифы")
    }

    @Test fun theThreeYearPlanIsOneTimeTheOthersRenew() = runBlocking {
        val payment = mutableStateOf<Payment?>(null)
        val url = mutableStateOf<String?>(null)
        // Month and year must lead to "/pay/subscribe_recurring-" and three years to
        // "/pay/subscribe-"; the second substring does not occur inside the first, so the check
        // tells them apart.
        for ((period, kind) in listOf("month" to "subscribe_recurring", "year" to "subscribe_recurring", "3year" to "subscribe")) {
            subscribePlan(period, period, payment, mutableStateOf(null), mutableStateOf(true))
            pickPlan(Plan(period, period, 0, null, null, null, ""), mutableStateOf(""), url, mutableStateOf(null), mutableStateOf(true))
            // The URL is the assertion's message, so a failure shows which link came back.
            assertTrue(payment.value!!.url, "/pay/$kind-" in payment.value!!.url)
            assertTrue(url.value!!, "/pay/$kind-" in url.value!!)
        }
    }
}
